package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

/**
 * Media route (cast) button: a flat button drawing the cast glyph. The cast manager attaches its
 * route chooser to it; the activity shows it only while cast devices are present.
 */
public class CastButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private VideoCastConsumerImpl castConsumer;

    public CastButton(Context context) {
        this(context, null);
    }

    public CastButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CastButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The consumer of the cast events of the screen this button belongs to. */
    public void setCastConsumer(VideoCastConsumerImpl consumer) {
        castConsumer = consumer;
    }

    public VideoCastConsumerImpl getCastConsumer() {
        return castConsumer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        float left = (getWidth() - size) / 2, top = (getHeight() - size * 0.8f) / 2;
        float stroke = Math.max(1f, size / 12);
        paint.setStrokeWidth(stroke);
        paint.setAlpha(isEnabled() ? 255 : 110);
        // screen outline, open at the lower left corner
        canvas.drawLine(left, top + size * 0.3f, left, top, paint);
        canvas.drawLine(left, top, left + size, top, paint);
        canvas.drawLine(left + size, top, left + size, top + size * 0.8f, paint);
        canvas.drawLine(left + size, top + size * 0.8f, left + size * 0.55f, top + size * 0.8f, paint);
        // waves from the lower left corner
        float cx = left, cy = top + size * 0.8f;
        for (int i = 1; i <= 2; i++) {
            float r = size * 0.22f * i;
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(rect, 270, 90, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, stroke * 1.2f, paint);
        paint.setStyle(Paint.Style.STROKE);
    }
}
