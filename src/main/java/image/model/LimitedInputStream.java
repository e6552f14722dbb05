/*
 * Wraps another stream and forwards every call to it unchanged, except available, which returns
 * the limit given to the constructor. Closing this stream closes the wrapped one.
 */
package image.model;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {
    private final InputStream stream;
    private final int limit;

    public LimitedInputStream(InputStream s, int limit) {
        stream = s;
        this.limit = limit;
    }

    // Reports the length given at construction instead of asking the wrapped stream.
    @Override public int available() { return limit; }

    @Override public void close() throws IOException { stream.close(); }

    /**
     * Mark and reset use the wrapped stream's position, so they work only when markSupported
     * reports true for it.
     */
    @Override public void mark(int readlimit) { stream.mark(readlimit); }

    @Override public boolean markSupported() { return stream.markSupported(); }

    @Override public int read() throws IOException { return stream.read(); }

    @Override public int read(byte[] buffer) throws IOException { return stream.read(buffer); }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException { return stream.read(buffer, offset, length); }

    @Override public void reset() throws IOException { stream.reset(); }

    @Override public long skip(long amount) throws IOException { return stream.skip(amount); }
}
