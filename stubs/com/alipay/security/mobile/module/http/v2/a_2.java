// Stand-in for the vendor's security module piece (log uploader interface), which is not served.
package com.alipay.security.mobile.module.http.v2;

public interface a_2 {
    /** Uploads one record; true means it was accepted. */
    boolean a(String json);
}
