/*
 * Writes one value for a user under a key name, as a single-entry map through e_2.a, after passing
 * it through c.a with c.a() first. It follows the same steps as the writer in a_2 but locks
 * d_2.class, so the two writers do not exclude each other.
 */
package com.alipay.security.mobile.module.b;

import android.content.Context;

import java.util.HashMap;

final public class d_2 {
	public static synchronized void a(Context context, String keyName, String username, String content) {
		if(!com.alipay.security.mobile.module.a.a_2.a(keyName) && !com.alipay.security.mobile.module.a.a_2.a(username)&& (context != null)) {
			 try {
	              String appendix = com.alipay.security.mobile.module.a.a.c.a(com.alipay.security.mobile.module.a.a.c.a(), content);
	              HashMap<String, String> signal = new HashMap<String, String>();
	              signal.put(username, appendix);
	              e_2.a(context, keyName, signal);
			 }catch(Throwable ex) {
				 
			 }
		}
	}
}
