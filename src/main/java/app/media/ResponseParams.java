/*
 * Holds key/value parameters parsed from a query string and offers typed lookups that never return
 * null. The parsing constructor fills params once. The getters read it, put changes it, and query
 * keeps the original text even after put.
 */
package app.media;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ResponseParams implements Serializable {
    public byte[] payload;
    public String query;
    public String action;
    public HashMap params;

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("{");
        Iterator entries = this.params.entrySet().iterator();

        Map.Entry kv;
        while(entries.hasNext()) {
            kv = (Map.Entry)entries.next();
            String k = (String)kv.getKey();
            String v;
            // long "b" values are cut to 30 characters
            if("b".equals(k) && kv.getValue() != null && ((String)kv.getValue()).length() > 30) {
                v = ((String)kv.getValue()).substring(0, 30);
            } else {
                v = (String)kv.getValue();
            }

            b.append(k);
            b.append("=");
            b.append(v);
            // Every entry ends with a full-width semicolon, the last one included.
            b.append("；");
        }

        b.append("}");
        return b.toString();
    }

    public ResponseParams() {
        this.params = new HashMap();
    }

    public ResponseParams(String action, String query) {
        this.action = action;
        this.payload = null;
        this.query = query;
        this.params = new HashMap();
        String[] pairs;
        // Each pair is split on its first = only, and pairs with no = or an empty key are dropped,
        // so a=1&=x&b&c=d=e gives a=1 and c=d=e. A repeated key keeps its last value. A null query
        // throws.
        int count = (pairs = this.query.split("&")).length;

        for(int i = 0; i < count; ++i) {
            String pair = pairs[i];
            String[] ss = pair.split("=", 2);
            if (ss.length == 2 && ss[0].length() != 0) {
                this.params.put(ss[0], ss[1]);
            }
        }

    }

    public final String getDecodedData() {
        String s = this.getValue("data");

        try {
            // If decoding fails, the raw value is returned undecoded.
            s = URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
        }

        return s;
    }

    public final String getValue(String key) {
        String s = (String)this.params.get(key);
        // Missing keys and null values both come back as an empty string.
        return s == null ? "" : s;
    }

    public final String getOrDefault(String key, String defaultValue) {
        String val = this.getValue(key);
        return !val.isEmpty() ? val : defaultValue;
    }

    public final int getInt(String key) {
        // Missing or empty values become 0, and so do values that don't parse, such as 12a.
        String result = this.getOrDefault(key, "0");

        try {
            return Integer.parseInt(result);
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getIntOrDefault(String key, int defaultValue) {
        String def = String.valueOf(defaultValue);
        // The default goes through the same parse, so an empty value returns defaultValue and so
        // does an unparsable one such as x.
        String result = this.getOrDefault(key, def);

        try {
            return Integer.parseInt(result);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The raw query the parameters were parsed from. */
    public final String toQuery() {
        return this.query;
    }

    public final String put(String key, String value) {
        // Returns the key's previous value, or null if it had none. query is not updated.
        return (String)this.params.put(key, value);
    }
}
