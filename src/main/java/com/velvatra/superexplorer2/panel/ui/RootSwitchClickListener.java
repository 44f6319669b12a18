/*
 * Opens the roots popup that setupRootSwitcher stored as the clicked switch button's tag; with no
 * tag, the click does nothing.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.support.v7.widget.ListPopupWindow;
import android.view.View;

class RootSwitchClickListener implements View.OnClickListener {
    final Breadcrumb breadcrumb;

    RootSwitchClickListener(Breadcrumb breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    @Override public void onClick(View view) {
        // show popup menu
        if (view.getTag() != null) {
            ((ListPopupWindow) view.getTag()).show();
        }
    }
}
