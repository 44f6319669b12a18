package com.velvatra.superexplorer2.plugins.blacklist;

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
import com.velvatra.superexplorer2.util.ResUtils;

/*
 * This interface shows the list of hidden folders within the host application.
 * */
class MainInterface extends GeneralPurposePlugin {

    public MainInterface(Plugin plugin, Identifier id) {
        super(plugin, id);
    }

    /**
     * Opens the hidden folders list in a plugin activity.
     *
     * @param src see {@link Context}
     */
    @Override
    public void launch(Context src) {
        // Opens BlackListFragment inside the shared PluginActivity, keyed by this interface's
        // identifier.
        src.startActivity(PluginActivity.buildIndent(getIdentifier(), BlackListFragment.class));
    }

    /**
     * Not supported by this plugin.
     *
     * @param psi see {@link com.velvatra.superexplorer2.common.plugin.PluginService.PluginServiceInterface}
     * @param i   see {@link Intent}
     */
    @Override
    public void launch(PluginServiceInterface psi, Intent i) {

    }

    @Override
    public Drawable getIcon(Variant v) {
        // The Variant argument is ignored, so every variant gets the same white drawable.
        return getPlugin().getApplicationResources().getDrawable(R.drawable.ic_flip_white);
    }

    @Override
    public CharSequence getLabel() {
        return ResUtils.getString(R.string.hidden_folders);
    }

}
