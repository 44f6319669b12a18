package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velvatra.superexplorer2.util.ResUtils;

/**
 * FrameLayout that draws a soft shadow along its top edge, over its content.
 */
public class ShadowFrameLayout extends FrameLayout {

    private final Paint shadowPaint = new Paint();
    private final int shadowHeight = ResUtils.convertDpToPx(4);

    public ShadowFrameLayout(Context context) {
        this(context, null);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight, 0x33000000, 0x00000000, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), shadowHeight, shadowPaint);
    }
}
