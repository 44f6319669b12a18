/*
 * Exposes the breadcrumb's segments to the strip. The tab count, the tab views and the selected
 * index come straight from the live segments list and currentIndex.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.view.View;

import com.velvatra.superexplorer2.common.gui.BreadcrumbStrip;

class BreadcrumbTabProvider implements BreadcrumbStrip.TabProvider {
    final Breadcrumb breadcrumb;

    BreadcrumbTabProvider(Breadcrumb breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    @Override
    public int getPageIconResId(int position) {
        // Resource id 0 for every position.
        return 0;
    }

    @Override
    public int getTabCount() {
        return breadcrumb.segments.size();
    }

    @Override
    public int getCurrentItem() {
        return breadcrumb.currentIndex;
    }

    @Override
    public View getTabView(int position) {
        return breadcrumb.segments.get(position).view;
    }
}
