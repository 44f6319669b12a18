/*
 * Registers a local plugin that supplies GIF thumbnails. getInterface returns a new GifInterface
 * for any identifier, and getInterfaceCount reports one interface whatever type is asked for. The
 * interface matches files by name with a regular expression and hands out a new
 * GifThumbnailCreator on each request.
 */
package com.velvatra.superexplorer2.plugins.gifthumb;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.ThumbnailPlugin;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

import java.util.regex.Pattern;

public class GifPlugin extends LocalPlugin {
    @Override
    protected String getPluginName() {
        return "Gif thumbnail plugin";
    }

    @Override
    public PluginInterface getInterface(Identifier id) {
        return new GifInterface(this, id);
    }

    @Override
    public int getTypes() {
        return 32;
    }

    @Override
    public int getInterfaceCount(int type) {
        return 1;
    }

    public static class GifInterface extends ThumbnailPlugin {
        private FileMatcher mFileMatcher;

        public GifInterface(Plugin plugin, Identifier id) {
            super(plugin, id);
            // The (?i) flag covers only the extension group and $ anchors it at the end, so
            // "a.gif" and "Anim.GIF" match while "a.gif.bak" does not.
            mFileMatcher = new FileMatcher(Pattern.compile("^.*\\.(?i)(gif)$"));
        }

        @Override
        public ThumbnailCreator getThumbnailCreator() {
            // Each call returns a fresh creator; none is shared between requests.
            return new GifThumbnailCreator();
        }

        @Override
        public ObjectMatcher<SEFile> getMatcher() {
            return mFileMatcher;
        }
    }
}
