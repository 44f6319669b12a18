/*
 * Handles taps on breadcrumb tabs. A tap makes the tab current and reports its path; a long press
 * opens a menu to copy the tab's path or name.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.BreadcrumbStrip;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;

class BreadcrumbTabClickListener implements BreadcrumbStrip.TabClickListener {
    final Breadcrumb breadcrumb;

    BreadcrumbTabClickListener(Breadcrumb breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    @Override
    public void onTabClicked(int position) {
        // currentIndex is updated even when no listener is set.
        breadcrumb.currentIndex = position;

        if (breadcrumb.listener != null) {
            // call respective listener
            breadcrumb.listener.onPathClick((String) breadcrumb.segments.get(position).view.getTag());
        }
    }

    @Override
    public void onTabLongClicked(int position) {
        // show menu on long press
        View tabView = breadcrumb.segments.get(position).view;
        SEPopupMenu menu = new SEPopupMenu(breadcrumb.context, tabView);
        menu.getMenu().add(0, R.id.action_copy_path, 0, R.string.copy_path)
                .setIcon(R.drawable.ic_content_copy_grey);
        menu.getMenu().add(0, R.id.action_copy_name, 0, R.string.copy_name)
                .setIcon(R.drawable.ic_content_copy_grey);
        // The handler reads the path from the same tab view's tag and dismisses the menu
        // afterwards.
        menu.setOnMenuItemClickListener(new TabMenuItemClickListener(this, tabView, menu));
        menu.show();
    }
}
