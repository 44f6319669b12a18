/*
 * A rounded square filled with one color, with a foreground glyph fitted into its center and a
 * fixed intrinsic size taken from the clickable_element dimension. The padding passed to
 * setPadding is also kept in a field. setBounds shrinks the shape by that padding when Utils.isM()
 * is false, and onDraw shifts the glyph back by it.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

class SquareDrawable extends ShapeDrawable {

    private Rect padding;
    private int inset;
    private Drawable foreground;
    private int size;

    SquareDrawable(float cornerRadius, int color, Drawable foreground) {

        // Eight radii give each of the four corners the same x and y radius.
        super(new RoundRectShape(new float[] { cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius },
                new RectF(), null));

        getPaint().setColor(color);
        // Starts with an empty padding, so setBounds and onDraw have a value to read before
        // SquareIconSet supplies the shadow padding.
        setPadding(new Rect());
        this.inset = ResUtils.convertDpToPx(4);
        this.foreground = foreground;
        this.size = SEResources.get().getDimensionPixelSize(R.dimen.clickable_element);
    }

    @Override
    public void setPadding(Rect padding) {
        super.setPadding(padding);
        this.padding = padding;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {

        if (Utils.isM()){
            super.setBounds(left, top, right, bottom);
        } else {
            // Example: a padding of 4 on every side with bounds 0,0,48,48 gives shape bounds
            // 4,4,44,44.
            super.setBounds(padding.left + left, padding.top + top, right - padding.right, bottom - padding.bottom);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Uses the same centring as ForegroundDrawable but with a 4 dp inset. For width 40 and
        // inset 8, (40 - 28.28) / 2 truncates to 5, and adding 8 gives 13.
        final int inset_ = (int) ((bounds.width() - rectSize(bounds)) / 2d) + inset;
        if (foreground != null) {
            foreground.setBounds(bounds.left + inset_, bounds.top + inset_, bounds.right - inset_,
                    bounds.bottom - inset_);
        }
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);

        if (foreground != null) {
            canvas.save();

            // The shift undoes the padding and moves the glyph one extra pixel right and down.
            // save and restore keep the shift from affecting later drawing on the canvas.
            canvas.translate(-padding.left + 1, -padding.top + 1);
            foreground.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    double rectSize(Rect bounds) {
        return bounds.width() / Math.sqrt(2);
    }
}
