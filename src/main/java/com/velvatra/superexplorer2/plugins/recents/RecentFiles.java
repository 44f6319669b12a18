/*
 * Exposes recent files as a general-purpose plugin entry with a fixed label and history icon;
 * launching it from a context opens a plugin activity hosting RecentsFragment under this entry's
 * identifier.
 */
package com.velvatra.superexplorer2.plugins.recents;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginActivity;
import com.velvatra.superexplorer2.common.plugin.PluginService.PluginServiceInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.GeneralPurposePlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

public class RecentFiles extends GeneralPurposePlugin {

    public RecentFiles(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public void launch(Context context) {
        context.startActivity(PluginActivity.buildIndent(getIdentifier(), RecentsFragment.class));
    }

    @Override
    public void launch(PluginServiceInterface service, Intent intent) { }

    @Override
    public Drawable getIcon(Variant variant) {
        return SEResources.get().getDrawable(R.drawable.ic_history_white);
    }

    @Override
    public CharSequence getLabel() {
        return ResUtils.getString(R.string.recent_files);
    }

}
