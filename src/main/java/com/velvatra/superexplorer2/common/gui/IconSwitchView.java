/*
 * Shows one icon resource with an optional tint. When the icon or tint changes on a laid-out view,
 * it scales the old icon down to nothing, swaps in the new one at zero size and scales it back up.
 */
package com.velvatra.superexplorer2.common.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that switches its icon with an animation: the old icon shrinks away, the new one
 * (optionally tinted) grows in.
 */
public class IconSwitchView extends ImageView {

    /**
     * Stays 0 until the first setIcon call, which is how the first icon is told apart from later
     * ones.
     */
    private int iconRes;
    private int iconColor;

    public IconSwitchView(Context context) {
        this(context, null);
    }

    public IconSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIcon(int res) {
        setIcon(res, 0);
    }

    /** @param color tint of the icon, 0 for none */
    public void setIcon(final int res, final int color) {
        if (res == iconRes && color == iconColor) {
            return;
        }
        boolean first = iconRes == 0;
        iconRes = res;
        iconColor = color;
        // A swap that is still running is stopped before a new one starts.
        animate().cancel();
        // The first icon, or any icon set before layout, is applied directly with no animation.
        if (first || getWidth() == 0) {
            apply(res, color);
            return;
        }
        animate().scaleX(0f).scaleY(0f).setDuration(120).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view has one property animator, so the listener is removed before the
                // grow-in; if it stayed set, the end of the grow-in would run this block again.
                animate().setListener(null);
                apply(res, color);
                animate().scaleX(1f).scaleY(1f).setDuration(180).start();
            }
        }).start();
    }

    private void apply(int res, int color) {
        setImageResource(res);
        if (color != 0) {
            // SRC_IN paints the tint only over the icon's opaque pixels.
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
    }
}
