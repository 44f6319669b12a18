/*
 * Builds square icons: each icon resource becomes a rounded square in the icon's color with the
 * resource drawn on it, stacked above a shadow in a LayerDrawable. getIcon and getOpenFolder both
 * go through getDrawable, so they share one cache keyed by resource id, which invalidate empties.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

public class SquareIconSet extends IconSetPlugin {

    private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public SquareIconSet(Plugin plugin, Identifier id) {
        super(plugin, id);
    }

    @Override
    public Drawable getIcon(SEFile file) {
        return getDrawable(getStandardIcon(file));
    }

    @Override
    public Drawable getOpenFolder() {
        return getDrawable(R.drawable.ic_folder_open_white);
    }

    @Override
    public String getName() {
        return "Squares";
    }

    @Override
    public void invalidate() {
        drawableCache.clear();
    }

    Drawable getDrawable(int iconId) {
        Drawable cached = drawableCache.get(iconId);
        if (cached != null) {
            return cached;
        }

        SquareDrawable drawable = new SquareDrawable(ResUtils.convertDpToPx(6),
                getColorForIcon(iconId), SEResources.get().getDrawable(iconId).mutate());
        Drawable shadow = SEResources.get().getDrawable(R.drawable.bg_icon_shadow).mutate();
        Rect padding = new Rect();
        // The shadow's padding is handed to the square so the colored shape sits inside the
        // shadow's edge. SquareDrawable shrinks by it in setBounds when Utils.isM() is false.
        shadow.getPadding(padding);
        drawable.setPadding(padding);
        // The shadow comes first in the array, so it is drawn underneath the square.
        cached = new LayerDrawable(new Drawable[] { shadow, drawable });
        drawableCache.put(iconId, cached);
        return cached;
    }

}
