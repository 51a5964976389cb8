/*
 * Checks that the l_2 fragment, added to an activity that owns a LifecycleRegistry, moves that
 * registry along with the activity. After setup the registry is RESUMED, after pause and stop it
 * is CREATED, and after destroy it is DESTROYED.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class l_2Test {

    public static class OwnerActivity extends Activity implements LifecycleOwner {
        /**
         * One registry per activity; the test reads this field directly to see which state l_2 has
         * set.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow attaches the fragment before onCreate returns, so it is present for every
            // later lifecycle event.
            getFragmentManager().beginTransaction().add(new l_2(), "report").commitNow();
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Test
    public void forwardsActivityEventsToItsRegistry() {
        ActivityController<OwnerActivity> controller = Robolectric.buildActivity(OwnerActivity.class).setup();
        LifecycleRegistry registry = controller.get().registry;
        assertEquals(Lifecycle.State.RESUMED, registry.getCurrentState());
        // Pausing and then stopping must step the registry down to CREATED, not merely to STARTED.
        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, registry.getCurrentState());
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, registry.getCurrentState());
    }
}
