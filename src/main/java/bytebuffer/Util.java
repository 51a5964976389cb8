/*
 * Shared UTF-8 charset, and a bounds check on an offset and a count.
 */
package bytebuffer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Util {
    static final Charset CHARSET = StandardCharsets.UTF_8;

    static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // The OR catches either value being negative; size - offset < byteCount avoids summing.
        // E.g. size 10, offset 8, byteCount 3 throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }
}
