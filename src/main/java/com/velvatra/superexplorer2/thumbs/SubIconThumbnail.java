/*
 * Builds a new composite on every getDrawable call from the icon set's icon for the file, looked
 * up through ThumbnailManager, with the stored drawable overlaid in its corner.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

//Shows the file's icon with a smaller icon drawn over its bottom-right corner
public class SubIconThumbnail extends Thumbnail {
    private Drawable drawable;
    private int size;

    public SubIconThumbnail(SEFile identity, Drawable subIcon) {
        super(identity);
        // Size counts only the overlay icon at 4 bytes per pixel, e.g. 24x24 gives 2304; the file
        // icon is not counted.
        size = subIcon.getIntrinsicHeight() * subIcon.getIntrinsicWidth() * 4;
        this.drawable = subIcon;
        // Fit-center instead of the default center-crop keeps the whole icon visible.
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    @Override
    public void cache(File cacheDir) {
    }
    @Override
    public Drawable getDrawable() {
        IconSetPlugin iconSet = ThumbnailManager.getInstance().getIconSet();
        Drawable fileIcon = iconSet.getIcon((SEFile)identity);
        return new SubIconDrawable(fileIcon, drawable);
    }
    @Override
    public int getSize() {
        return size;
    }
}
