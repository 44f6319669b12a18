/*
 * Exposes the device's audio as a browsable virtual file system and controls how its entries look
 * in lists. Each descriptor gets a MusicFileSystem, and the list decorator reads the "duration",
 * "artist" and "count" extras that the file system writes. In gallery lists, thumbnails go through
 * mThumbnailCreator, which maps each entry to a real local file. An album folder maps to its
 * cover-art path, which is looked up once in the MediaStore albums table and cached in the
 * "thumbnail" extra. A track maps to the file its VirtualFile wraps. Other list types hand the
 * real file straight to the default thumbnail display.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.creators.ImageThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.display.DisplayRule;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public class MusicBrowser extends FileAggregatorPlugin {

    protected MusicBrowser(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }


    @Override
    public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
        // Each descriptor gets its own MusicFileSystem, whose tree of folders and tracks is filled
        // only when it is opened or reloaded.
        return new MusicFileSystem(descriptor);
    }

    @Override
    public CharSequence getLabel() {
        return ResUtils.getString(R.string.music);
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor fileSystemDescriptor, MenuInterface.Variant parentVariant) {
        return SEResources.get().getDrawable(R.drawable.ic_audiotrack_white);
    }

    @Override
    public String getDescription(FileSystemDescriptor fileSystemDescriptor) {
        return null;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
        return new ListItemDecorator() {

            @Override
            protected CharSequence getSubtitle1(SEFile file) {
                // Folders show only their size, which MusicFileSystem keeps as the running sum of
                // their tracks. Tracks add the formatted duration extra after a comma.
                return file.isDirectory() ? Utils.formatSize(file.getSize()) : String.format("%s, %s", Utils.formatSize(file.getSize()), file.getExtra("duration", null));
            }

            @Override
            protected CharSequence getSubTitle2(SEFile file) {
                // For folders, the second line is the formatted item count that buildTree stores
                // under "count". Tracks keep the default second line.
                return file.isDirectory() ? file.getExtra("count", null) : super.getSubTitle2(file);
            }

            @Override
            protected CharSequence getSubTitle3(SEFile file) {
                // The "artist" extra holds "artist / album" as built from the MediaStore row, so
                // tracks show both on one line.
                return file.isDirectory() ? null : file.getExtra("artist", null);
            }


            // Wraps the provider's own display rule so that each thumbnail is tagged with this
            // list entry before the provider draws it. Icons pass through unchanged.
            protected DisplayRule getGalleryDisplayRule(final ListItemProvider provider, final SEFile file){
                return new DisplayRule() {
                    @Override
                    public void displayThumbnail(Thumbnail thumbnail, ImageView imageView) {
                        thumbnail.setItem(file);
                        provider.getDisplayRule().displayThumbnail(thumbnail, imageView);
                    }

                    @Override
                    public void displayIcon(Drawable drawable, ImageView imageView) {
                        provider.getDisplayRule().displayIcon(drawable, imageView);
                    }
                };
            }


            @Override
            public void displayThumbnail(ListItemProvider provider, SEFile item) {
                // Gallery lists use the custom creator, so album folders can show cover art and
                // tracks can use their real file. The thumbnail goes into the view holder's
                // R.id.image view.
                if (provider.getListType() == ListType.GALLERY){
                    mThumbnailManager.displayThumbnail(item, provider.getFileSystem(), provider.getViewHolder().getImageView(R.id.image), getGalleryDisplayRule(provider, item), mThumbnailCreator);
                }else {
                    // Outside gallery lists, a virtual track is replaced by the real file it
                    // wraps, so the default thumbnail logic works on the actual audio path.
                    super.displayThumbnail(provider, (item instanceof VirtualFile) ? ((VirtualFile) item).getRealFile() : item);
                }

            }
        };
    }

    // Necessary to request thumbnail on real file
    ThumbnailCreator mThumbnailCreator = new ThumbnailCreator() {
        // Returns null. All lookups happen in the getThumbnail override below, which delegates to
        // another creator.
        @Override
        protected Thumbnail createThumbnail(StringIdentity source, FileSystem fileSystem, ThumbnailManager.Quality quality) {
            return null;
        }

        @Override
        protected Thumbnail loadCachedThumbnail(StringIdentity source, ThumbnailManager.Quality quality) {
            return null;
        }


        // Resolves the source to a real LocalFile and delegates to the creator chosen for that
        // file. The source is cast to SEFile, so it must be one of this file system's entries.
        @Override
        public Thumbnail getThumbnail(StringIdentity source, FileSystem fileSystem, ThumbnailManager.Quality quality, boolean createIfNeeded) {
            SEFile file = (SEFile) source;
            LocalFile realFile = null;
            if (file.isDirectory()){
                // The "thumbnail" extra caches the album-art path. Null means it has not been
                // looked up yet, and "" means it was looked up and nothing was found.
                String imgPath = file.getExtra("thumbnail", null);
                // Only album folders (type 1) trigger the MediaStore query. Artist folders (type
                // 0) and the base folders, which default to 0, get no art.
                if (imgPath == null && file.getExtra("type", 0L) == 1L ){ // album
                    SELog.d("Querying thumbnail");
                    // The folder's identity is the ALBUM_ID set in addToSubbucket, so it matches
                    // the _ID of the albums table.
                    Cursor cursor = SEApp.get().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                            MediaStore.Audio.Albums._ID+"=?",
                            new String[] {file.getIdentity()},
                            null);

                    // Index 1 is ALBUM_ART in the two-column projection above. Only the first
                    // matching row is read.
                    if (cursor.moveToNext())
                        imgPath = cursor.getString(1);
                    // Storing "" when no art exists keeps later calls from querying the content
                    // resolver again for the same folder.
                    if (imgPath == null)
                        imgPath = "";

                    file.putExtra("thumbnail", imgPath);
                    cursor.close();
                }

                // An empty or missing path leaves realFile null, so the method returns a null
                // thumbnail.
                if (!Utils.isStringEmpty(imgPath)){
                    realFile = new LocalFile(imgPath);
                }

            }else if (file instanceof VirtualFile){
                realFile = ((VirtualFile) file).getRealFile();
            }

            Thumbnail thumbnail = null;
            if (realFile != null){
                // The creator is picked for the real file. If none matches, the image creator is
                // used, since cover art is an image file.
                ThumbnailCreator creator = ThumbnailCreator.forFile(realFile, fileSystem);
                if (creator == null){
                    creator = new ImageThumbnailCreator();
                }
                thumbnail = creator.getThumbnail(realFile, fileSystem, quality, createIfNeeded);
            }

            return thumbnail;
        }
    };
}
