/*
 * Shows the icon set in use as the preference summary. On click it gathers every icon-set
 * interface of the icon-set plugins into a single-choice dialog. The chosen set goes to select,
 * which waits for an asynchronous licence check when its plugin needs one. apply then switches the
 * thumbnail manager, stores the encoded identifier and refreshes the summary. After the click each
 * step runs from the callback of the one before: plugin lookup, dialog choice, licence check.
 */
package com.velvatra.superexplorer2.preferences.iconsets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the icon set among the interfaces of {@link Plugin#ICON_SET} plugins. The choice is
 * stored as the encoded identifier under the preference key ("iconSet"); icon sets of plugins
 * that need a licence are applied only when the licence check passes.
 */
public class IconSetPreference extends Preference {

    public IconSetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the summary when the preference is built, so the current set shows before any
        // click.
        refresh();
    }

    public IconSetPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refresh();
    }

    /**
     * Shows the name of the icon set in use as summary.
     */
    public void refresh() {
        // The summary follows ThumbnailManager, not the stored preference value; with no icon set
        // in use the summary is cleared to null.
        IconSetPlugin current = ThumbnailManager.getInstance().getIconSet();
        setSummary(current != null ? current.getName() : null);
    }

    @Override
    protected void onClick() {
        PluginRegistry.getInstance().getPlugins(Plugin.ICON_SET, new AsyncReturn<List<Plugin>>() {
            @Override
            public void onReturn(List<Plugin> plugins) {
                // The interfaces of all plugins go into one flat list, by plugin and then by
                // interface; the dialog's item positions index into this list.
                final List<IconSetPlugin> iconSets = new ArrayList<IconSetPlugin>();
                for (Plugin plugin : plugins) {
                    plugin.iterateInterfaces(Plugin.ICON_SET, new Plugin.InterfaceIterator<IconSetPlugin>() {
                        @Override
                        public void onIterate(IconSetPlugin iconSet) {
                            iconSets.add(iconSet);
                        }
                    });
                }
                showChooser(iconSets);
            }
        });
    }

    void showChooser(final List<IconSetPlugin> iconSets) {
        IconSetPlugin current = ThumbnailManager.getInstance().getIconSet();
        // names runs parallel to iconSets, so a click at position which selects
        // iconSets.get(which).
        String[] names = new String[iconSets.size()];
        // Stays -1 when no set is in use or no listed set has the current identifier, and the
        // dialog then opens with no item checked.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = iconSets.get(i).getName();
            if (current != null && iconSets.get(i).getIdentifier().equals(current.getIdentifier())) {
                checked = i;
            }
        }

        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button has no listener, so it only closes the dialog.
                        dialog.dismiss();
                        select(iconSets.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void select(final IconSetPlugin iconSet) {
        final Plugin plugin = iconSet.getPlugin();
        if (plugin.needsLicenseCheck()) {
            plugin.checkLicenseAsync(new AsyncReturn<Boolean>() {
                @Override
                public void onReturn(Boolean licensed) {
                    if (licensed) {
                        apply(iconSet);
                    } else {
                        // A set without a licence is not applied; the toast names its plugin and
                        // the previous icon set stays in use.
                        SEApp.toast(ResUtils.getString(R.string.plugin_is_missing_license, plugin.getName()));
                    }
                }
            });
        } else {
            apply(iconSet);
        }
    }

    void apply(IconSetPlugin iconSet) {
        // refresh reads the name from ThumbnailManager, so the switch has to come before it.
        ThumbnailManager.getInstance().changeIconSet(iconSet);
        // the change listener of the settings screen calls refresh()
        persistString(iconSet.getIdentifier().encode());
        refresh();
        notifyChanged();
    }
}
