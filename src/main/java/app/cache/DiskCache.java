package app.cache;

import android.graphics.Bitmap;

import io.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for disk cache
 */
public interface DiskCache {
    /**
     * Returns file of cached image. <b>Note:</b> This method does <b>not</b> validate
     * file existing!
     *
     * @param imageUri
     *            URI of image
     * @return File of cached image
     */
    File getFile(String imageUri);

    /**
     * Saves image stream in cache with pointed image URI
     *
     * @param imageUri
     *            Original image URI
     * @param imageStream
     *            Image stream. Input stream must be closed by called party.
     * @param listener
     *            Listener of saving progress.
     * @return {@code true} - if image was saved successfully; {@code false} -
     *         if image wasn't saved in cache.
     * @throws java.io.IOException
     * @see IoUtils.ProgressListener
     */
    boolean putStream(String imageUri, InputStream imageStream,
                             IoUtils.ProgressListener listener) throws IOException;

    /**
     * Saves image bitmap in cache with pointed image URI
     *
     * @param imageUri
     *            Original image URI
     * @param bitmap
     *            {@link android.graphics.Bitmap Bitmap} for saving in
     *            cache
     * @return {@code true} - if image was saved successfully; {@code false} -
     *         if image wasn't saved in cache.
     * @throws java.io.IOException
     */
    boolean putBitmap(String imageUri, Bitmap bitmap) throws IOException;

    /**
     * Clears cache
     */
    void clear();
}
