/*
 * Builds circle-backed icons, one drawable per icon resource, each tinted with the color
 * IconSetPlugin assigns to that resource. getIcon and getOpenFolder both turn their request into a
 * resource id and pass it to getDrawable. getDrawable returns the cached drawable for that id, or
 * builds one with a 6 dp padding and stores it. invalidate empties the cache, so the next request
 * for each id builds a new drawable.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

public class CircleIconSet extends IconSetPlugin {

    /**
     * Maps an icon resource id to its built drawable. Keys come from getStandardIcon or the
     * open-folder resource, and entries stay until invalidate.
     */
    private final SparseArray<CircleBackgroundDrawable> drawableCache = new SparseArray<CircleBackgroundDrawable>();

    /**
     * Creates a standard icon set.
     *
     * @param plugin {@inheritDoc}
     * @param id {@inheritDoc}
     */
    public CircleIconSet(Plugin plugin, Identifier id) {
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
        return "Circles";
    }

    /**
     * Obtains the circle icon set from the registered DefaultIconSets plugin.
     *
     * @return CircleIconSet.
     */
    public static CircleIconSet create() {
        // The cast holds only while interface 0 of type 256, the value DefaultIconSets.getTypes
        // returns, resolves to the case in DefaultIconSets.getInterface that builds a
        // CircleIconSet.
        return (CircleIconSet) PluginRegistry.getInstance()
                .getLocalPlugin(DefaultIconSets.class)
                .getInterface(256, 0);
    }

    @Override
    public void invalidate() {
        drawableCache.clear();
    }

    Drawable getDrawable(int iconId) {

        CircleBackgroundDrawable cached = drawableCache.get(iconId);

        if (cached != null) {
            return cached;
        }

        cached = new CircleBackgroundDrawable(iconId, getColorForIcon(iconId));
        cached.setPadding(ResUtils.convertDpToPx(6));
        drawableCache.put(iconId, cached);

        return cached;
    }
}
