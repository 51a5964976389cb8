package bytebuffer;

import java.io.Closeable;
import java.io.Flushable;

/**
 * A destination that bytes from a {@link Buffer} are written to.
 */
public interface BufferSink extends Closeable, Flushable
{

    /**
     * Returns this sink's timeout.
     */
    Timeout timeout();

    /**
     * These overrides narrow Closeable and Flushable: close and flush throw no checked
     * IOException.
     */
    @Override
    void close();

    /**
     * Writes {@code byteCount} bytes from {@code source} to this sink.
     */
    void write(Buffer source, long byteCount);

    @Override
    void flush();
}
