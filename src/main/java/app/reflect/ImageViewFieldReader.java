/*
 * Reads an int field declared on ImageView from a given instance by reflection. It returns 0 for
 * values outside 1 to Integer.MAX_VALUE - 1, and for any failure, which is logged through L.e.
 */
package app.reflect;

import android.widget.ImageView;

import java.lang.reflect.Field;

import com.nostra13.universalimageloader.utils.L;

public final class ImageViewFieldReader {

    public static int getIntField(Object instance, String fieldName) {
        try {
            // getDeclaredField searches ImageView itself only, so a field declared in a superclass
            // is not found and gives 0.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int value = ((Integer) field.get(instance)).intValue();
            // A field that is zero, negative or left at Integer.MAX_VALUE reads as 0, the same as
            // a failed lookup.
            if (value <= 0 || value >= Integer.MAX_VALUE) {
                return 0;
            }
            return value;
        } catch (Exception e) {
            L.e(e);
            return 0;
        }
    }
}
