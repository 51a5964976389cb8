// Stand-in for the vendor's security module piece (error sink of the log upload thread), which is not served.
package com.alipay.security.mobile.module.c;

import android.util.Log;

public final class d_2 {
    public static void a(Throwable t) {
        Log.w(d_2.class.getSimpleName(), t);
    }
}
