/*
 * Checks that ImageViewFieldReader.getIntField reads a private int field of an ImageView by name,
 * here mMaxWidth after setMaxWidth(123), and returns 0 for a field that does not exist.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewFieldReaderTest {

    @Test
    public void readsPrivateIntFieldOrZero() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setMaxWidth(123);

        assertEquals(123, ImageViewFieldReader.getIntField(view, "mMaxWidth"));
        assertEquals(0, ImageViewFieldReader.getIntField(view, "noSuchField"));
    }
}
