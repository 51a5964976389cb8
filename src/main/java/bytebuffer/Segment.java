/*
 * One node of a doubly linked ring of byte ranges, where pos and limit bound the readable bytes.
 * push links a segment in right after this one and returns it; it requires next to be already set.
 */
package bytebuffer;

public final class Segment {
    public final byte[] data;
    public int pos;
    public int limit;
    public boolean shared;
    public Segment next;
    public Segment prev;

    public Segment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = true;
    }

    public Segment push(Segment segment) {
        segment.prev = this;
        segment.next = this.next;
        this.next.prev = segment;
        this.next = segment;
        return segment;
    }
}
