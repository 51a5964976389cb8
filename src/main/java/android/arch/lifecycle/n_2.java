/*
 * Factory contract that returns a non-null ViewModel of the requested class.
 */
package android.arch.lifecycle;

import android.support.annotation.NonNull;

public interface n_2 {

  @NonNull
  <T extends ViewModel> T create(@NonNull Class<T> modelClass);
}
