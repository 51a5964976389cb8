package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class l_2 extends Fragment {

  public static final int a = 0;

  public final void a(d_2.a_2 event) {
    Activity activity = getActivity();
    if (activity instanceof h_2) {
      ((h_2)activity).getLifecycle().c(event);
    }
    else if (activity instanceof f_2) {
      d_2 lifecycle = ((f_2) activity).getLifecycle();
      if (lifecycle instanceof g_2) {
        ((g_2)lifecycle).c(event);
      }
    }
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    a(d_2.a_2.ON_CREATE);
  }

  @Override
  public final void onStart() {
    super.onStart();
    a(d_2.a_2.ON_START);
  }

  @Override
  public final void onResume() {
    super.onResume();
    a(d_2.a_2.ON_RESUME);
  }

  @Override
  public final void onPause() {
    super.onPause();
    a(d_2.a_2.ON_PAUSE);
  }

  @Override
  public final void onStop() {
    super.onStop();
    a(d_2.a_2.ON_STOP);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    a(d_2.a_2.ON_DESTROY);
  }
}
