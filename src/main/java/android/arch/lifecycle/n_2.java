package android.arch.lifecycle;

import android.support.annotation.NonNull;

public interface n_2 {

  @NonNull
  <T extends m_2> T create(@NonNull Class<T> modelClass);
}
