package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * RelativeLayout row that can be checked (list choice modes, checked files). A checked row is
 * drawn with a light main-color overlay and reports state_checked to its drawables. It can also
 * draw a separator line: at the top (0), at the bottom (1) or none (-1).
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    private int drawLocation = -1;
    private final Paint paint = new Paint();
    private final int separatorHeight = Math.max(1, ResUtils.convertDpToPx(1));

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * @param location -1 no separator, 0 separator at the top, 1 separator at the bottom
     */
    public void setDrawLocation(int location) {
        if (drawLocation != location) {
            drawLocation = location;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            paint.setColor(SEResources.getMainColorWithLightAlpha());
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        if (drawLocation >= 0) {
            paint.setColor(0x1F808080);
            int top = drawLocation == 0 ? 0 : getHeight() - separatorHeight;
            canvas.drawRect(0, top, getWidth(), top + separatorHeight, paint);
        }
    }
}
