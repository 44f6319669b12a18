/*
 * Draws classic icons by tinting a folder or file shape and placing a glyph over it. getIcon sends
 * directories to getFolderDrawable, which tints the folder with the main color and adds a shortcut
 * glyph for links. Other files go to getFileDrawable, which tints the file shape with a slightly
 * more saturated icon color and overlays the icon. Every result, including the open folder, sits
 * in one cache keyed by resource id, with key 0 for linked folders, until invalidate clears it.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;

public class ClassicIconSet extends IconSetPlugin {

    private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public ClassicIconSet(Plugin plugin, Identifier id) {
        super(plugin, id);
    }

    @Override
    public void invalidate() {
        drawableCache.clear();
    }

    @Override
    public Drawable getIcon(SEFile file) {
        int iconId = getStandardIcon(file);
        if (file.isDirectory()){
            return getFolderDrawable(file.isLink());
        } else {
            return getFileDrawable(iconId);
        }
    }

    @Override
    public Drawable getOpenFolder() {
        Drawable openFolder = drawableCache.get(R.drawable.folder_classic_open);
        if (openFolder == null){
            openFolder = SEResources.get().getDrawable(R.drawable.folder_classic_open);
            // LightingColorFilter multiplies each channel by the main color's channel and then
            // adds 0x11, clamped at 255. A black pixel therefore comes out as 0x11 in each
            // channel.
            openFolder.setColorFilter(new LightingColorFilter(SEResources.getMainColor(),
                    0x111111));
            drawableCache.put(R.drawable.folder_classic_open, openFolder);
        }
        return openFolder;
    }

    Drawable getFolderDrawable(boolean isLink) {

        // links are cached under key 0, plain folders under the folder resource id
        int cacheKey = isLink ? 0 : R.drawable.folder_classic;
        Drawable cached = drawableCache.get(cacheKey);

        if (cached != null) {
            return cached;
        }

        // mutate gives this copy its own state, so the color filter does not spread to other
        // drawables loaded from the folder resource.
        Drawable folder = SEResources.get().getDrawable(R.drawable.folder_classic).mutate();
        folder.setColorFilter(new LightingColorFilter(SEResources.getMainColor(), 0x111111));
        if (isLink) {
            Drawable shortcut = SEResources.get().getDrawable(R.drawable.ic_shortcut_white);
            Rect bounds = new Rect(0, 0, folder
                    .getIntrinsicWidth(), folder.getIntrinsicHeight());
            // Insetting by half the size on each side collapses the rect to a point: 48x48 becomes
            // 24,24,24,24. The shortcut only gets real bounds from
            // ForegroundDrawable.onBoundsChange, once the wrapper itself is given bounds.
            bounds.inset(bounds.width() / 2, bounds.height() / 2);
            shortcut.setBounds(bounds);
            folder = new ForegroundDrawable(folder, shortcut);
        }
        drawableCache.put(cacheKey, folder);
        return folder;
    }

    Drawable getFileDrawable(int iconId) {
        Drawable cached = drawableCache.get(iconId);
        if (cached != null) {
            return cached;
        }
        int baseColor = getColorForIcon(iconId);
        baseColor = adjustColor(baseColor);
        Drawable file = SEResources.get().getDrawable(R.drawable.file_classic).mutate();
        file.setColorFilter(new LightingColorFilter(baseColor, 0x111111));
        Drawable icon = SEResources.get().getDrawable(iconId);
        Rect bounds = new Rect(0, 0, file.getIntrinsicWidth(), file.getIntrinsicHeight());
        bounds.inset(bounds.width() / 2, bounds.height() / 2);
        icon.setBounds(bounds);
        cached = new ForegroundDrawable(file, icon);
        drawableCache.put(iconId, cached);
        return cached;
    }

    static int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Raises saturation by 10 percent, capped at 1. For example, 0.5 becomes 0.55, while 0.95
        // would give 1.045 and is held at 1.
        hsv[1] = Math.min(1, hsv[1] * 1.1f);
        return Color.HSVToColor(hsv);
    }

    @Override
    public String getName() {
        return "Classic";
    }
}
