// Stand-in for the vendor's security module piece (per-module SharedPreferences store), which is not served.
package com.alipay.security.mobile.module.b;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class e_2 {
    public static String a(Context context, String module, String key, String def) {
        return context.getSharedPreferences(module, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void a(Context context, String module, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(module, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
