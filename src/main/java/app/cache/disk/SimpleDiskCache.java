/*
 * Concrete disk cache that adds nothing to the base behaviour and storage layout.
 */
package app.cache.disk;

import util.HashFunction;

import java.io.File;

public class SimpleDiskCache extends BaseDiskCache {
    public SimpleDiskCache(File cacheDir, File reserveCacheDir, HashFunction fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }
}
