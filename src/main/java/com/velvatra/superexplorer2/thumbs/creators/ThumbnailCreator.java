/*
 * Base class for thumbnail creators and a static registry that maps file matchers to creators.
 * getThumbnail first tries the subclass's cache loader, then checks the mobile-network policy,
 * then calls createThumbnail and optionally writes the result to a cache file. Cache files live in
 * the external cache directory, named by the MD5 of the identity plus the quality suffix. The
 * registry is guarded by its own lock, and the network flag is shared by every creator.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.util.Collections;
import java.util.TreeMap;
import java.util.regex.Pattern;

public abstract class ThumbnailCreator {

    /**
     * 256 KiB, or 262144 bytes: the cap on the read buffer and mark limit used when decoding
     * images.
     */
    public static final int MAX_THUMB_BUFFER_SIZE = 256 * 1024;

    /**
     * Shared by every creator; stays true until onNetworkPreferenceChange sets it.
     */
    private static boolean sLoadFromMobileNetwork = true;

    /**
     * In reverse order, forFile tries the highest-ordered matcher first. Matchers that compare
     * equal share one entry, so registering the second replaces the first.
     */
    private static final TreeMap<ObjectMatcher<SEFile>, ThumbnailCreator> sRegistry =
            new TreeMap<ObjectMatcher<SEFile>, ThumbnailCreator>(Collections.reverseOrder());

    public static void onNetworkPreferenceChange(NetworkInfo networkInfo) {
        // With the preference on, the flag is always true. With it off, the flag is true only when
        // there is no network info or the network is not mobile.
        sLoadFromMobileNetwork = Preferences.get("network_thumbs", true) ? true
                : (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_MOBILE);
    }

    public static void registerCreatorForFileType(ThumbnailCreator creator, String... fileTypes) {
        // Example: the types "jpg" and "png" give ^.*\.(?i)(jpg|png)$, a case-insensitive
        // extension match. The types are inserted as raw regex, and passing none yields a pattern
        // for names ending in a dot.
        StringBuilder patternBuilder = new StringBuilder("^.*\\.(?i)(");
        for (int i = 0; i < fileTypes.length; i++) {
            if (i > 0) {
                patternBuilder.append("|");
            }
            patternBuilder.append(fileTypes[i]);
        }
        patternBuilder.append(")$");
        FileMatcher fileMatcher = new FileMatcher(Pattern.compile(patternBuilder.toString()));
        registerCreator(creator, fileMatcher);
    }

    public static void registerCreator(ThumbnailCreator creator, ObjectMatcher<SEFile> matcher) {
        synchronized (sRegistry) {
            sRegistry.put(matcher, creator);
        }
    }

    public static void unregisterCreator(ObjectMatcher matcher) {
        synchronized (sRegistry) {
            sRegistry.remove(matcher);
        }
    }

    /**
     * Returns the first matching creator that accepts the file system, or null when none does.
     */
    public static ThumbnailCreator forFile(SEFile file, FileSystem fileSystem) {
        synchronized (sRegistry) {
            ThumbnailCreator thumbnailCreator = null;
            for (ObjectMatcher<SEFile> matcher : sRegistry.keySet()) {
                if (matcher.matches(file)) {
                    ThumbnailCreator creator = sRegistry.get(matcher);
                    if (creator.isFileSystemSupported(fileSystem)) {
                        thumbnailCreator = creator;
                        break;
                    }
                }
            }
            return thumbnailCreator;
        }

    }

    public static boolean canLoad(StringIdentity identity) {
        if (identity instanceof SEFile) {
            SEFile seFile = (SEFile) identity;
            // By operator precedence the whole && chain is the condition. Only an existing,
            // readable network file is subject to the mobile-network flag; every other case
            // returns true.
            return seFile.exists() && seFile.canRead() && seFile.isNetworkFile() ? sLoadFromMobileNetwork : true;
        }
        return true;
    }

    private File SDCache;

    public ThumbnailCreator() {
        // The external cache directory can be null, for example when external storage is
        // unavailable; then no cache files are read or written.
        SDCache = SEApp.get().getExternalCacheDir();
        ensureDirectoryExists();
    }

    void ensureDirectoryExists() {
        if (SDCache != null && !SDCache.exists()) {
            // The result of mkdirs is ignored; the check is repeated before every cache path is
            // built.
            SDCache.mkdirs();
        }
    }

    /**
     * Loads the thumbnail from the cache or creates it, optionally writing it to the cache.
     */
    public Thumbnail getThumbnail(StringIdentity identity, FileSystem fileSystem, ThumbnailManager.Quality quality, boolean addToCache) {
        try {
            Thumbnail thumbnail = loadCachedThumbnail(identity, quality);
            if (thumbnail == null) {
                if (canLoad(identity)) {
                    thumbnail = createThumbnail(identity, fileSystem, quality);
                    // Results are never cached for secure file systems, while a null file system
                    // still allows caching.
                    if (addToCache && thumbnail != null && (fileSystem == null || !fileSystem.isSecure())) {
                        File cacheFile = getCachedFile(identity, quality);
                        thumbnail.cache(cacheFile);
                    }
                }
            }
            return thumbnail;
        } catch (OutOfMemoryError e) {
            // After running out of memory, a collection is requested and null is returned.
            System.gc();
            SELog.e(e);
        } catch (Throwable e) {
            SELog.w(e);
        }
        return null;
    }

    public boolean isFileSystemSupported(FileSystem fileSystem) {
        return true;
    }

    protected abstract Thumbnail createThumbnail(StringIdentity identity, FileSystem fileSystem, ThumbnailManager.Quality quality);

    protected static boolean isPNG(String name) {
        return name != null && name.toLowerCase().endsWith(".png");
    }

    protected static boolean isJPG(String name) {
        if (name == null) {
            return false;
        }
        name = name.toLowerCase();
        return name.endsWith(".jpg") | name.endsWith(".jpeg");
    }

    protected File getCachedFile(StringIdentity stringIdentity, ThumbnailManager.Quality quality) {
        if (SDCache == null) {
            return null;
        }
        ensureDirectoryExists();
        // Each identity and quality pair gets its own file. The MD5 is computed over the identity
        // string's bytes in the platform default charset.
        String pathName = Utils.appendPathSegment(SDCache.getAbsolutePath(), Utils.md5String(stringIdentity.getIdentity().getBytes())) + quality.getSuffix();
        File file = new File(pathName);
        return file;
    }

    protected abstract Thumbnail loadCachedThumbnail(StringIdentity identity, ThumbnailManager.Quality quality);
}
