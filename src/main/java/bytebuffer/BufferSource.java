package bytebuffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of bytes that are read into a {@link Buffer}.
 */
public interface BufferSource extends Closeable
{

    /**
     * Reads up to {@code byteCount} bytes into {@code sink}.
     */
    long read(Buffer sink, long byteCount);

    /**
     * Returns this source's timeout.
     */
    Timeout timeout();

    /**
     * Unlike BufferSink.close, this close keeps the checked IOException from Closeable.
     */
    @Override
    void close() throws IOException;
}
