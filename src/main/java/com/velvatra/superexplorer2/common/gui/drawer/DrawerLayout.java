package com.velvatra.superexplorer2.common.gui.drawer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drawer container: the support DrawerLayout (sliding drawers at the left or right
 * edge, scrim over the content, edge shadow), under the app's own name so layouts and code
 * refer to one class.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
