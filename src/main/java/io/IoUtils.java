package io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers, handed on to the image loader's own.
 */
public final class IoUtils {

    /**
     * Told of the bytes copied so far; returning false stops the copy.
     */
    public interface ProgressListener {
        boolean onBytesCopied(int current, int total);
    }

    private IoUtils() {
    }

    public static boolean copy(InputStream is, OutputStream os, ProgressListener listener, int bufferSize) throws IOException {
        return com.nostra13.universalimageloader.utils.IoUtils.copyStream(is, os,
                listener == null ? null : listener::onBytesCopied, bufferSize);
    }

    public static void closeQuietly(Closeable closeable) {
        com.nostra13.universalimageloader.utils.IoUtils.closeSilently(closeable);
    }
}
