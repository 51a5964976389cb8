/*
 * Exposes a prefix of a Buffer's segment chain as an immutable byte string without copying bytes.
 * The constructor records each segment's data array, plus a directory of cumulative end offsets
 * and start positions, and marks those segments shared. Byte lookups and comparisons map a logical
 * position to a segment through segmentIndex's binary search over the directory, while hashCode,
 * write and toByteArray walk the segments in order. Text conversions such as base64, hex and utf8
 * first flatten the segments into a contiguous ByteString.
 */
package bytebuffer;

import java.util.Arrays;

/**
 * A ByteString backed by a byte[][].
 */
public final class SegmentedByteString extends ByteString {
    /**
     * Data arrays of the buffer's segments, referenced directly; the bytes used from segments[i]
     * are a range inside it, located through directory.
     */
    public final transient byte[][] segments;
    // First half: cumulative end offset of each segment; second half: start position inside each segment.
    public final transient int[] directory;

    /**
     * Requires byteCount to fit within buffer.size; segments after the one that reaches byteCount
     * are not referenced.
     */
    public SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
        int index = 0;
        Segment segment = buffer.head;
        int offset = 0;
        int segmentCount = 0;
        // The first pass counts how many segments cover byteCount bytes so both arrays can be
        // sized; an empty segment before that point raises AssertionError.
        while (offset < byteCount) {
            if (segment.limit != segment.pos) {
                offset += segment.limit - segment.pos;
                segmentCount += 1;
                segment = segment.next;
            } else {
                throw new AssertionError("s.limit == s.pos");
            }
        }
        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        int end = 0;
        Segment current = buffer.head;
        while (end < byteCount) {
            this.segments[index] = current.data;
            end += current.limit - current.pos;
            // The last segment may hold more than needed, so its end is clamped: segments of 4 and
            // 6 bytes with byteCount 7 give end offsets 4 and 7.
            if (end > byteCount) {
                end = byteCount;
            }
            this.directory[index] = end;
            this.directory[this.segments.length + index] = current.pos;
            // Flagged shared because its data array is now also referenced by this string.
            current.shared = true;
            index += 1;
            current = current.next;
        }
    }

    @Override
    public final String base64() {
        return this.toByteString().base64();
    }

    @Override
    public final boolean equals(Object o) {
        // Equal when the other string has the same size and startsWith matches every byte; any
        // object that is not a ByteString is unequal.
        if (o != this) {
            if (!(o instanceof ByteString)) {
                return false;
            }
            ByteString byteString = (ByteString)o;
            if (byteString.size() != this.size() || !this.startsWith(byteString, this.size())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final byte getByte(int pos) {
        // The last directory end is the total size, so this rejects any pos outside 0..size-1.
        Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int segment = this.segmentIndex(pos);
        int segmentOffset = 0;
        // Example: segments holding 3 and 5 bytes give ends [3, 8]; pos 4 falls in segment 1,
        // which starts at logical offset 3, so the byte is data[4 - 3 + start position].
        if (segment != 0) {
            segmentOffset = this.directory[segment - 1];
        }
        int segmentPos = this.directory[segment + this.segments.length];
        return this.segments[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public final String hex() {
        return this.toByteString().hex();
    }

    @Override
    public final int hashCode() {
        // Zero means not yet computed, so a string whose hash really is 0 is recomputed on each
        // call.
        int cached = this.cachedHashCode;
        if (cached != 0) {
            return cached;
        }
        int segmentCount = this.segments.length;
        int index = 0;
        int previousEnd = 0;
        int result = 1;
        while (index < segmentCount) {
            byte[] data = this.segments[index];
            int pos = this.directory[segmentCount + index];
            int end = this.directory[index];
            // A segment's byte count is the difference between consecutive end offsets, read from
            // its start position.
            int limit = pos + (end - previousEnd);
            while (pos < limit) {
                result = result * 31 + data[pos];
                ++pos;
            }
            index = index + 1;
            previousEnd = end;
        }
        this.cachedHashCode = result;
        return result;
    }

    @Override
    public final boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Ranges that do not fit in this string or in other return false rather than throwing.
        if (offset >= 0 && offset <= this.size() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int segment = this.segmentIndex(offset);
            while (true) {
                int matches = 1;
                if (byteCount <= 0) {
                    return true;
                }
                int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
                // The middle terms cancel to directory[segment] - offset, the bytes left in this
                // segment, so count never crosses a segment boundary.
                int count = Math.min(byteCount, this.directory[segment] - segmentOffset + segmentOffset - offset);
                // Converts the logical offset into an index within the segment's array by adding
                // the segment's start position.
                int start = offset - segmentOffset + this.directory[this.segments.length + segment];
                byte[] data = this.segments[segment];
                for (int k = 0; k < count; k++) {
                    if (data[k + start] != other[k + otherOffset]) {
                        matches = 0;
                        break;
                    }
                }
                if (matches == 0) {
                    return false;
                }
                offset += count;
                otherOffset += count;
                byteCount -= count;
                // Moves on to the next segment until byteCount reaches zero; a zero byteCount
                // returns true at once.
                segment++;
            }
        }
        return false;
    }

    @Override
    public final boolean startsWith(ByteString other, int byteCount) {
        // Only checks that this string holds at least byteCount bytes; the comparison is delegated
        // to other.rangeEquals one segment slice at a time.
        if (this.size() - byteCount < 0) {
            return false;
        }
        int segment = this.segmentIndex(0);
        int offset = 0;
        int otherOffset = 0;
        while (byteCount > 0) {
            int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
            int count = Math.min(byteCount, this.directory[segment] - segmentOffset + segmentOffset - offset);
            int segmentPos = this.directory[this.segments.length + segment];
            int start = segmentPos + (offset - segmentOffset);
            if (!other.rangeEquals(otherOffset, this.segments[segment], start, count)) {
                return false;
            }
            offset += count;
            otherOffset += count;
            byteCount -= count;
            segment += 1;
        }
        return true;
    }

    @Override
    public final int size() {
        return this.directory[this.segments.length - 1];
    }

    @Override
    public final ByteString toAsciiLowercase() {
        return this.toByteString().toAsciiLowercase();
    }

    @Override
    public final ByteString toAsciiUppercase() {
        return this.toByteString().toAsciiUppercase();
    }

    @Override
    public final String utf8() {
        return this.toByteString().utf8();
    }

    @Override
    public final void write(Buffer buffer) {
        // Appends each referenced range to the buffer as a new segment over the same data array,
        // so no bytes are copied.
        int segmentCount = this.segments.length;
        int index = 0;
        int previousEnd = 0;
        while (index < segmentCount) {
            int pos = this.directory[segmentCount + index];
            int end = this.directory[index];
            Segment segment = new Segment(this.segments[index], pos, pos + (end - previousEnd));
            Segment head = buffer.head;
            // An empty buffer takes the first new segment as its head, linked to itself to form
            // the circular list; later segments are pushed after the tail, head.prev.
            if (head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                head.prev.push(segment);
            }
            index += 1;
            previousEnd = end;
        }
        // After the loop previousEnd holds the last end offset, which is the total size.
        buffer.size += previousEnd;
    }

    /**
     * Searches the cumulative ends for pos + 1: with ends [3, 8], pos 2 finds 3 at index 0, while
     * pos 3 searches for 4, misses, and ~index recovers insertion point 1.
     */
    public final int segmentIndex(int pos) {
        int index = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return index >= 0 ? index : ~index;
    }

    /**
     * Copies each segment's range into one array at its logical offset, previousEnd.
     */
    public final byte[] toByteArray() {
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentCount = this.segments.length;
        int index = 0;
        int previousEnd = 0;
        while (index < segmentCount) {
            int pos = this.directory[segmentCount + index];
            int end = this.directory[index];
            System.arraycopy(this.segments[index], pos, result, previousEnd, end - previousEnd);
            index += 1;
            previousEnd = end;
        }
        return result;
    }

    public final ByteString toByteString() {
        return new ByteString(this.toByteArray());
    }

    @Override
    public final String toString() {
        return this.toByteString().toString();
    }
}
