/*
 * Writes one value with a_2 and another with d_2 into the same preferences file. The test expects
 * the stored text to be non-empty and free of the plain value, both values to read back through
 * a_2, and null for a key that was never written.
 */
package com.alipay.security.mobile.module.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class a_2Test {

    @Test
    public void storesEncryptedAndReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        a_2.a(context, "module", "token", "secret value");
        d_2.a(context, "module", "user", "other value");
        String stored = context.getSharedPreferences("module", Context.MODE_PRIVATE).getString("token", "");

        assertFalse(stored.isEmpty() || stored.contains("secret"));
        assertEquals("secret value", a_2.a(context, "module", "token"));
        assertEquals("other value", a_2.a(context, "module", "user"));
        assertNull(a_2.a(context, "module", "missing"));
    }
}
