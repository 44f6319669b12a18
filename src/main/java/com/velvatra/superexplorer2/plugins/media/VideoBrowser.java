/*
 * Exposes the device's videos as a browsable plugin. createFileSystem builds a BucketFileSystem
 * over the MediaStore external video table and asks it for the resolution and duration columns. As
 * each row becomes a VirtualFile, those columns are stored as file extras. The list decorator then
 * reads the same extras back under the keys "resolution" and "duration" to build each item's third
 * subtitle line, so the keys written and read must stay in step. Items default to a gallery
 * layout.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class VideoBrowser extends FileAggregatorPlugin {

    protected VideoBrowser(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public FileSystem createFileSystem(FileSystemDescriptor root) {
        return new BucketFileSystem(root, getLabel().toString(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {

            @Override
            protected String[] getExtraColumns() {
                // Columns fetched in addition to whatever BucketFileSystem itself queries;
                // onFileCreated looks both up by name, so any column read there must be listed
                // here.
                return new String[]{
                        MediaStore.Video.VideoColumns.RESOLUTION,
                        MediaStore.Video.VideoColumns.DURATION
                };
            }

            @Override
            protected void onFileCreated(VirtualFile file, Cursor cursor) {
                file.putExtra("resolution", cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION)));
                // DURATION is in milliseconds, and integer division turns it into whole seconds
                // before formatting, dropping the remainder; for example 125999 ms becomes 125.
                String duration = Utils.formatTime(
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))
                                / 1000);
                file.putExtra("duration", duration);
            }
        };
    }

    @Override
    public CharSequence getLabel() {
        return ResUtils.getString(R.string.videos);
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor root, MenuInterface.Variant variant) {
        return SEResources.get().getDrawable(R.drawable.ic_movie_white);
    }

    @Override
    public String getDescription(FileSystemDescriptor root) {
        return null;
    }

    @Override
    protected ListType getDefaultListType() {
        return ListType.GALLERY;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
        return new BucketItemDecorator() {
            @Override
            protected CharSequence getThirdSubTitle(SEFile file) {
                // Four spaces separate the two values. A file without one of the extras shows the
                // text "null" in its place, because String.format prints a null argument that way.
                return String.format("%s    %s",
                        file.getExtra("resolution", null),
                        file.getExtra("duration", null));
            }
        };
    }
}
