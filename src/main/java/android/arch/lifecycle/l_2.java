/*
 * Relays the host Activity's lifecycle to its Lifecycle registry. Each Fragment callback calls
 * super first and then dispatch with the matching event, so observers see ON_CREATE through
 * ON_DESTROY in the Fragment's own callback order.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class l_2 extends Fragment {

  public static final int a = 0;

  /**
   * Finds the registry through the host Activity. If getActivity() returns null or the Activity
   * owns no lifecycle, both instanceof checks fail and the event is dropped silently.
   */
  public final void dispatch(Lifecycle.Event event) {
    Activity activity = getActivity();
    if (activity instanceof LifecycleRegistryOwner) {
      ((LifecycleRegistryOwner)activity).getLifecycle().handleLifecycleEvent(event);
    }
    else if (activity instanceof LifecycleOwner) {
      Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
      // Only a LifecycleRegistry can be driven from here, so a LifecycleOwner that exposes another
      // Lifecycle type gets no events.
      if (lifecycle instanceof LifecycleRegistry) {
        ((LifecycleRegistry)lifecycle).handleLifecycleEvent(event);
      }
    }
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // ON_CREATE is sent from onActivityCreated rather than onCreate, so it fires only after the
    // Activity's own creation has finished.
    dispatch(Lifecycle.Event.ON_CREATE);
  }

  @Override
  public final void onStart() {
    super.onStart();
    dispatch(Lifecycle.Event.ON_START);
  }

  @Override
  public final void onResume() {
    super.onResume();
    dispatch(Lifecycle.Event.ON_RESUME);
  }

  @Override
  public final void onPause() {
    super.onPause();
    dispatch(Lifecycle.Event.ON_PAUSE);
  }

  @Override
  public final void onStop() {
    super.onStop();
    dispatch(Lifecycle.Event.ON_STOP);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    dispatch(Lifecycle.Event.ON_DESTROY);
  }
}
