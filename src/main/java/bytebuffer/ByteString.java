/*
 * Wraps a byte array that no method here changes, and offers text encodings, ASCII case mapping,
 * range comparison and a cached hash. write appends that array to a Buffer's ring as a new tail
 * segment and adds its length to the buffer's size.
 */
package bytebuffer;

import android.util.Base64;

import java.util.Arrays;

public class ByteString {
    final byte[] data;
    transient int cachedHashCode;

    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        return new String(this.data, Util.CHARSET);
    }

    public String base64() {
        return Base64.encodeToString(this.data, Base64.NO_WRAP);
    }

    public String hex() {
        StringBuilder result = new StringBuilder(this.data.length * 2);
        for (byte b : this.data) {
            // Each byte gives two lowercase hex digits, high nibble first; masking drops the sign
            // extension, e.g. byte -1 gives ff, not a negative digit.
            result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }

    public ByteString toAsciiLowercase() {
        return this.mapAscii('A', 'Z', 'a' - 'A');
    }

    public ByteString toAsciiUppercase() {
        return this.mapAscii('a', 'z', 'A' - 'a');
    }

    private ByteString mapAscii(char from, char to, int delta) {
        // The work is done on a copy; this is returned when no byte changed, so a string already
        // in the right case is not duplicated.
        byte[] result = this.data.clone();
        boolean changed = false;
        for (int i = 0; i < result.length; i++) {
            if (result[i] >= from && result[i] <= to) {
                // Only bytes in the given letter range shift, e.g. 'A' (65) + 32 = 'a' (97); UTF-8
                // bytes above 127 are negative and never match.
                result[i] += delta;
                changed = true;
            }
        }
        return changed ? new ByteString(result) : this;
    }

    public byte getByte(int pos) {
        return this.data[pos];
    }

    public int size() {
        return this.data.length;
    }

    public void write(Buffer buffer) {
        // The segment points at this.data itself, not at a copy.
        Segment segment = new Segment(this.data, 0, this.data.length);
        if (buffer.head == null) {
            // An empty buffer gets a one-element ring whose links point to itself; otherwise the
            // segment is pushed after head.prev, the current tail, and becomes the new tail.
            segment.prev = segment;
            segment.next = segment;
            buffer.head = segment;
        } else {
            buffer.head.prev.push(segment);
        }
        buffer.size += this.data.length;
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Any range that doesn't fit returns false instead of throwing, e.g. size 4, offset 2,
        // byteCount 3: since 2 > 4 - 3, the result is false.
        if (offset < 0 || offset > this.data.length - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        for (int i = 0; i < byteCount; i++) {
            if (this.data[offset + i] != other[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public boolean startsWith(ByteString other, int byteCount) {
        // Checks that other's first byteCount bytes equal this string's first byteCount bytes; if
        // either string is shorter than byteCount, the result is false.
        return this.size() >= byteCount && other.rangeEquals(0, this.data, 0, byteCount);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The lengths must match before the bytes are compared, so a longer string with the same
        // prefix is not equal.
        return o instanceof ByteString && ((ByteString) o).size() == this.data.length
                && ((ByteString) o).rangeEquals(0, this.data, 0, this.data.length);
    }

    @Override
    public int hashCode() {
        int result = this.cachedHashCode;
        // Zero means not yet computed, so a hash that really is zero is recomputed on every call,
        // with the same result.
        if (result == 0) {
            result = Arrays.hashCode(this.data);
            this.cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "[hex=" + this.hex() + "]";
    }
}
