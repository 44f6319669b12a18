/*
 * Handles the long-press menu of a breadcrumb tab by copying either the tab's full path or the
 * name derived from it to the system clipboard.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;
import com.velvatra.superexplorer2.util.Utils;

class TabMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final View view;
    final SEPopupMenu menu;
    final BreadcrumbTabClickListener outer;

    TabMenuItemClickListener(BreadcrumbTabClickListener outer, View view, SEPopupMenu menu) {
        this.outer = outer;
        this.view = view;
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The path is the tab view's tag, set when the segment was built.
        String path = (String) view.getTag();
        switch (item.getItemId()) {
            case R.id.action_copy_name:
                Utils.copyToSystemClipboard("name", Utils.getNameFromPath(path));
                break;
            case R.id.action_copy_path:
                Utils.copyToSystemClipboard("path", path);
                break;
        }
        // Any item closes the menu, and the click is reported as consumed.
        menu.dismiss();
        return true;
    }
}
