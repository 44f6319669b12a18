/*
 * A shadowed frame layout with two status lines. Each setter looks up its TextView child by id on
 * every call, so the layout must contain status_1 and status_2 before either setter runs.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.ShadowFrameLayout;

public class StatusBar extends ShadowFrameLayout {
    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBar(Context context) {
        super(context);
    }

    public void setText1(CharSequence text1) {
        TextView textView1 = (TextView) findViewById(R.id.status_1);
        textView1.setText(text1);
    }

    public void setText2(CharSequence text2) {
        TextView textView2 = (TextView) findViewById(R.id.status_2);
        textView2.setText(text2);
    }
}
