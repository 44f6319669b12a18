/*
 * Provides a RelativeLayout subclass with no added behaviour, exposing the three standard view
 * constructors so it can be built in code or inflated from a layout.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ActionBarCustomView extends RelativeLayout {

    public ActionBarCustomView(Context context) {
        super(context);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
