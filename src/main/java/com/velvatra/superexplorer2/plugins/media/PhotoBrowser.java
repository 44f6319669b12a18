/*
 * Exposes the device's images as a bucketed virtual file system over the MediaStore external
 * images table, shown as a gallery by default. The file system asks for width and height columns
 * on API 16 and newer. It stores them as a "resolution" extra, which the list decorator shows as
 * the third subtitle.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

public class PhotoBrowser extends FileAggregatorPlugin {

    protected PhotoBrowser(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
        // An anonymous BucketFileSystem uses the plugin label as its name and adds image-specific
        // columns and extras to each created file.
        return new BucketFileSystem(descriptor, getLabel().toString(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI){

            @Override
            protected String[] getExtraColumns() {
                // Width and height are requested only on API 16 and newer. Below that, null is
                // returned in place of the columns.
                return Build.VERSION.SDK_INT >= 16 ? new String[]{MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT} : null;
            }

            @Override
            protected void onFileCreated(VirtualFile file, Cursor cursor) {
                // The same version check keeps this method from looking up columns that were never
                // requested.
                if (Build.VERSION.SDK_INT >= 16) {
                    // For example, a width of 1920 and a height of 1080 produce "1920x1080".
                    String resolution = String.format("%sx%s", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                    file.putExtra("resolution", resolution);
                }
            }
        };
    }

    @Override
    public CharSequence getLabel() {
        return ResUtils.getString(R.string.photos);
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor fileSystemDescriptor, MenuInterface.Variant parentVariant) {
        return SEResources.get().getDrawable(R.drawable.ic_photo_white);
    }

    @Override
    public String getDescription(FileSystemDescriptor fileSystemDescriptor) {
        return null;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
        return new BucketItemDecorator() {
            @Override
            protected CharSequence getThirdSubTitle(SEFile file) {
                // The third line shows the "resolution" extra, which is never set on API levels
                // below 16.
                return file.getExtra("resolution", null);
            }
        };
    }

    @Override
    protected ListType getDefaultListType() {
        // Photos open in gallery layout unless a different list type is chosen.
        return ListType.GALLERY;
    }
}
