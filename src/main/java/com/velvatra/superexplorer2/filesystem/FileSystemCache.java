package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.common.plugin.Identifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A simple in-memory cache of file systems keyed by plugin identifier and descriptor id.
 */
public class FileSystemCache {

    private static final int DEFAULT_TIMEOUT = 60 * 1000; // one minute...

    private final HashMap<Object, FileSystem> mCache = new HashMap<>();
    /**
     * Created eagerly and shared through getInstance().
     */
    private static FileSystemCache sInstance = new FileSystemCache();

    public static FileSystemCache getInstance() {
        return sInstance;
    }

    /**
     * Gets cached file system by the descriptor's plugin identifier and id.
     *
     * @return  Reference to cached FileSystem, or null if no entry exists.
     */
    public FileSystem get(FileSystemDescriptor descriptor) {
        // Every access synchronizes on mCache, so callers on different threads see one consistent
        // map.
        synchronized (mCache) {
            return mCache.get(keyOf(descriptor));
        }
    }

    /**
     * Linear scan by descriptor id. If ids repeat, which system is returned depends on HashMap
     * iteration order.
     */
    public FileSystem get(int id) {
        synchronized (mCache) {
            Iterator<FileSystem> values = mCache.values().iterator();
            while (values.hasNext()) {
                FileSystem next = values.next();
                if (next.getDescriptor()
                        .getId() == id) return next;
            }
            return null;
        }
    }

    /**
     * Puts FileSystem in cache under its descriptor's plugin identifier and id.
     */
    public void put(FileSystem system) {
        put(system, DEFAULT_TIMEOUT);
    }

    public void put(FileSystem system, long ms) {
        synchronized (mCache) {
            // Keyed by plugin identifier and descriptor id, so a second system with the same key
            // replaces the first, which is not closed here.
            mCache.put(keyOf(system.getDescriptor()), system);
        }
    }

    public void remove(FileSystemDescriptor descriptor) {
        synchronized (mCache) {
            mCache.remove(keyOf(descriptor));
        }
    }

    private static Object keyOf(FileSystemDescriptor descriptor) {
        return Arrays.asList(descriptor.getPluginIdentifier(), descriptor.getId());
    }
}
