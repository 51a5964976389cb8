/*
 * Stores and reads string values by module name and key through e_2. Values pass through c.a on
 * the way in and c.b on the way out, with c.a() as the first argument each time. Both methods lock
 * a_2.class, so a read and a write in this class never interleave.
 */
package com.alipay.security.mobile.module.b;

import android.content.Context;

import java.util.HashMap;

public class a_2 {
    public static String a(Context context, String moduleName, String key) {
        // Returns null when the context is null or either name is rejected by a_2.a, and also when
        // e_2 finds nothing.
        synchronized (a_2.class) {
        	String value = null;
            if ((context != null) && (!com.alipay.security.mobile.module.a.a_2.a(moduleName))
                    && (!com.alipay.security.mobile.module.a.a_2.a(key))) {
                try {
                    String appendix = e_2.a(context, moduleName, key, "");
                    // An empty lookup result, which is the default "", returns null without
                    // calling c.b.
                    if (com.alipay.security.mobile.module.a.a_2.a(appendix)) {
                    	return null;
                    }
                    // Any Throwable from the lookup or from c.b is swallowed, so the method
                    // returns null.
                    value = com.alipay.security.mobile.module.a.a.c.b(
                            com.alipay.security.mobile.module.a.a.c.a(), appendix);
                } catch (Throwable ex) {
                }

                return value;
            } else {
            	return null;
            }
        }
    }

    public static void a(Context context, String moduleName, String key, String value) {
        synchronized (a_2.class) {
            if ((!com.alipay.security.mobile.module.a.a_2.a(moduleName))
                    && (!com.alipay.security.mobile.module.a.a_2.a(key)) && (context != null)) {
                try {
                    // The transformed value is wrapped in a one-entry map so that e_2.a gets key →
                    // value. If any step throws, nothing is stored and no error is reported.
                    String appendix = com.alipay.security.mobile.module.a.a.c.a(
                            com.alipay.security.mobile.module.a.a.c.a(), value);
                    HashMap<String, String> signal = new HashMap<String, String>();
                    
                    signal.put(key, appendix);

                    e_2.a(context, moduleName, signal);
                } catch (Throwable ex) {
                }
            }
        }
    }
}
