/*
 * Builds a Buffer by hand from three linked segments: "Hello, " taken from offset 2 of "xxHello,
 * ", then "Wor" and "ld!". Checks that a SegmentedByteString over its first 12 bytes acts like the
 * flat ByteString "Hello, World".
 */
package bytebuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegmentedByteStringTest {

    private static byte[] bytes(String s) {
        return s.getBytes(Util.CHARSET);
    }

    @Test
    public void segmentsReadAsOneFlatString() {
        Segment head = new Segment(bytes("xxHello, "), 2, 9);
        // A lone segment links to itself so that push can add to a circular list.
        head.next = head;
        head.prev = head;
        head.push(new Segment(bytes("Wor"), 0, 3)).push(new Segment(bytes("ld!"), 0, 3));
        Buffer buffer = new Buffer();
        buffer.head = head;
        // 7 + 3 + 3 bytes; the string covers 12 of them, leaving out the "!".
        buffer.size = 13;
        SegmentedByteString s = new SegmentedByteString(buffer, 12);
        ByteString flat = new ByteString(bytes("Hello, World"));

        assertEquals(flat, s);
        assertEquals(s, flat);
        assertEquals(flat.hashCode(), s.hashCode());
        assertEquals("Hello, World", s.utf8());
        assertEquals('W', s.getByte(7));
        assertTrue(s.rangeEquals(5, bytes(", Wo"), 0, 4));
        // "ld!" would run past the 12th byte, so the match fails.
        assertFalse(s.rangeEquals(10, bytes("ld!"), 0, 3));
        assertTrue(s.startsWith(new ByteString(bytes("Hello, Wo")), 9));
        assertNotEquals(s, new ByteString(bytes("Hello, Worle")));
        assertEquals(new ByteString(bytes("HELLO, WORLD")), s.toAsciiUppercase());
    }
}
