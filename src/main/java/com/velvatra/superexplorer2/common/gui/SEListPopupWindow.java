package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;

import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Modal list popup anchored to a view, at least 200dp wide.
 */
public class SEListPopupWindow extends ListPopupWindow {

    public SEListPopupWindow(Context context, View anchor) {
        super(context);
        setAnchorView(anchor);
        setModal(true);
        setWidth(ResUtils.convertDpToPx(200));
    }
}
