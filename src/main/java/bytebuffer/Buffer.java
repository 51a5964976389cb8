/*
 * A byte buffer's state: a circular, doubly linked list of segments starting at head, and the
 * number of bytes they hold.
 */
package bytebuffer;

public final class Buffer {
    public Segment head;
    public long size;
}
