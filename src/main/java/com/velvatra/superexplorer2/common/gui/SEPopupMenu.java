package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup menu of the app, anchored at the end of its view. Menu item icons are shown unless
 * showIcons is false.
 */
public class SEPopupMenu extends PopupMenu {

    public SEPopupMenu(Context context, View anchor) {
        this(context, anchor, true);
    }

    public SEPopupMenu(Context context, View anchor, boolean showIcons) {
        super(context, anchor, Gravity.END);
        setForceShowIcon(showIcons);
    }
}
