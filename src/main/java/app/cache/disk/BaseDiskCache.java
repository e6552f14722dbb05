/*
 * Stores image data as files whose names come from hashing the image URI, placed in a primary
 * directory or, when that directory cannot be created, in a reserve one. Both write paths first
 * fill a sibling ".tmp" file. They rename it onto the final name only when the write reported
 * success, and delete it otherwise. resolveFile is the single mapping from URI to file, shared by
 * getFile, putStream and putBitmap. Subclasses may change bufferSize, compressFormat and
 * compressQuality, which the write paths read on each call.
 */
package app.cache.disk;

import android.graphics.Bitmap;

import app.cache.DiskCache;
import io.IoUtils;
import util.HashFunction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base abstract disk cache. All file-based cache classes must be extend from this class.<br />
 * Cache size is not limited by this class (and it's subclasses).
 * Default cache settings: compress format {@link android.graphics.Bitmap.CompressFormat#PNG PNG},
 * compress quality 100, buffer size 32 Kb.
 */
public abstract class BaseDiskCache implements DiskCache {
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    protected final File cacheDir;
	/**
	 * May be null, in which case resolveFile has no fallback and keeps a path under cacheDir even
	 * when cacheDir could not be created.
	 */
	protected final File reserveCacheDir;
    protected final HashFunction fileNameGenerator;

    /**
     * Used both as the BufferedOutputStream buffer size and as the chunk size passed to
     * IoUtils.copy.
     */
    protected int bufferSize = 32 * 1024; // 32 Kb

    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    protected int compressQuality = 100;

	/**
	 * cacheDir and fileNameGenerator are required and rejected when null; reserveCacheDir is
	 * optional.
	 */
	public BaseDiskCache(File cacheDir, File reserveCacheDir, HashFunction fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
			throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
		this.fileNameGenerator = fileNameGenerator;
	}

	@Override
	public File getFile(String imageUri) {
		return resolveFile(imageUri);
	}

	@Override
	public boolean putStream(String imageUri, InputStream imageStream, IoUtils.ProgressListener listener) throws IOException {
		final File finalFile = resolveFile(imageUri);
		// The temporary path is the final path plus ".tmp", for example "/cache/abc" becomes
		// "/cache/abc.tmp".
		final File tmpFile = new File(finalFile.getAbsolutePath() + ".tmp");
	    boolean savedSuccessfully = false;
        try {
	        // If opening throws, savedSuccessfully is still false, so the outer finally deletes
	        // the temporary file before the exception propagates.
	        BufferedOutputStream tmpOs = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
	        try {
	        	savedSuccessfully = IoUtils.copy(imageStream, tmpOs, listener, bufferSize);
			} finally {
				// Closing before the rename in the outer finally flushes the buffered bytes into
				// the temporary file.
				IoUtils.closeQuietly(tmpOs);
			}
        } finally {
        	// A failed rename counts as a failed save, so the method returns false and the
        	// temporary file is removed below.
        	if (savedSuccessfully && !tmpFile.renameTo(finalFile)) {
        		savedSuccessfully = false;
	        }
        	if (!savedSuccessfully) {
		        tmpFile.delete();
		    }
        }
        return savedSuccessfully;
	}

	@Override
	public boolean putBitmap(String imageUri, Bitmap bitmap) throws FileNotFoundException {
		final File finalFile = resolveFile(imageUri);
		final File tmpFile = new File(finalFile.getAbsolutePath() + ".tmp");
		// Opened before the try, so a failure to open propagates directly as the declared
		// FileNotFoundException.
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
		boolean savedSuccessfully;
		try {
			savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
		} catch (Throwable e) {
			IoUtils.closeQuietly(os);
			tmpFile.delete();
			throw e;
		}
		IoUtils.closeQuietly(os);
		if (savedSuccessfully && !tmpFile.renameTo(finalFile)) {
			savedSuccessfully = false;
		}
		if (!savedSuccessfully) {
			tmpFile.delete();
		}
		// After a normal return the bitmap is recycled whether or not the save worked, so callers
		// must not use it afterwards.
		bitmap.recycle();
		return savedSuccessfully;
	}

    @Override
    public void clear() {
        // Only direct children of cacheDir are deleted, and the reserve directory is left alone.
        // listFiles returns null for a missing or unreadable directory, which leaves nothing to
        // do.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** Returns file object (not null) for incoming URI */
    protected File resolveFile(String imageUri) {
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = this.cacheDir;
        // mkdirs is retried on every call while cacheDir is missing. The reserve directory is
        // chosen only when that fails and the reserve exists or can be created.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }
}
