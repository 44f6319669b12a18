/*
 * Gives items whose names end in .sec a thumbnail made of the item's icon with a lock drawn over
 * it as a sub-icon. The plugin framework uses getMatcher to decide which files apply and
 * getThumbnailCreator for the object that builds each thumbnail. The creator builds the thumbnail
 * for a copy of the item renamed without its extension, and it offers no cached thumbnail.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.ThumbnailPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.SubIconThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;
import com.velvatra.superexplorer2.util.Utils;

import java.util.regex.Pattern;

/**
 * Provides thumbnails for encrypted folders: the folder icon with a lock sub-icon.
 */
public class CryptThumbCreator extends ThumbnailPlugin {
    /**
     * The (?i) flag covers only what follows it, so the dot stays literal and the suffix matches
     * in any case: 'Photos.SEC' matches, while 'Photos.sec.bak' does not because of the $ anchor.
     */
    private ObjectMatcher<SEFile> mMatcher = new FileMatcher(Pattern.compile(".*\\.(?i)(sec)$")) {
        @Override
        protected boolean accept(SEFile folder) {
            return true;
        }
    };

    @Override
    public ObjectMatcher<SEFile> getMatcher() {
        return mMatcher;
    }


    public CryptThumbCreator(Plugin plugin, Identifier id) {
        super(plugin, id);
    }

    @Override
    public ThumbnailCreator getThumbnailCreator() {
        // Each call returns a new creator, and each creator loads the lock drawable once for its
        // own use.
        return new ThumbnailCreator() {
            // Lock icon
            private Drawable mLockIcon = SEResources.get().getDrawable(R.drawable.ic_encrypted);

            @Override
            protected Thumbnail createThumbnail(StringIdentity identity, FileSystem fileSystem,
                                                ThumbnailManager.Quality quality) {
                // The identity must be an SEFile; any other StringIdentity would fail here with
                // ClassCastException.
                SEFile folder = (SEFile)identity;
                SEFile file = new SEFile(folder).setName(Utils.cutExtension(folder.getName()));
                return new SubIconThumbnail(file, mLockIcon);
            }

            // Returning null supplies no cached thumbnail for these items.
            @Override
            protected Thumbnail loadCachedThumbnail(StringIdentity identity, ThumbnailManager.Quality quality) {
                return null;
            }
        };
    }

}
