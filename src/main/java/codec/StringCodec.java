/*
 * Helpers that test text for the Base64 alphabet, read a URL's bytes in full, and encode bytes as
 * single-line Base64.
 */
package codec;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public final class StringCodec {

    /** True for Base64 text; an image URL is not. */
    public static boolean isBase64(String s) {
        return s != null && s.matches("[A-Za-z0-9+/\\s]*=*");
    }

    /** The bytes at the URL; empty when they can't be read. */
    public static byte[] load(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new URL(url).openStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1; any failure returns an empty array,
            // never the bytes read so far.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
        return out.toByteArray();
    }

    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
