// Stand-in for the vendor's security module piece (string check), which is not served.
package com.alipay.security.mobile.module.a;

public final class a_2 {
    public static boolean a(String s) {
        return s == null || s.trim().isEmpty();
    }
}
