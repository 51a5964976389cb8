/*
 * Holds two static raw HashMaps, created at class load and shared process-wide.
 */
package android.arch.lifecycle;

import android.support.annotation.RestrictTo;

import java.util.HashMap;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class i_2 {
  public static HashMap a = new HashMap<>();
  public static HashMap b = new HashMap<>();
}
