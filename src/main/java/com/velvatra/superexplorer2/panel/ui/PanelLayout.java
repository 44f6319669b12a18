/*
 * A FrameLayout subclass with no behaviour of its own, exposing the three standard view
 * constructors so it can be inflated from layout XML.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PanelLayout extends FrameLayout {

    public PanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelLayout(Context context) {
        super(context);
    }

}
