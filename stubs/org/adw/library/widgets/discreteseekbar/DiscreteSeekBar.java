// Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (discrete-seekbar is not
// served); not the library's code. A seek bar with a track, a coloured scrubber up to the thumb, and
// while dragging a bubble above the thumb showing the value through the NumericTransformer.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;

public class DiscreteSeekBar extends View {

    /** Turns a progress value into the number or text shown in the bubble. */
    public static abstract class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        public boolean useStringTransform() {
            return false;
        }
    }

    /**
     * The library's listener also declares onStartTrackingTouch and is told when a drag begins;
     * this stub's interface has no such method, so only value changes and the end of a drag are
     * reported.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private int mMin = 0;
    private int mMax = 100;
    private int mValue = 0;
    private boolean mDragging;
    private int mThumbColor = 0xff009688;
    private int mIndicatorColor = 0xff009688;
    private int mScrubberColor = 0xff009688;
    private int mTrackColor = 0x66808080;
    private NumericTransformer mNumericTransformer;
    private OnProgressChangeListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private PopupWindow mBubble;
    private TextView mBubbleText;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs only reach View here: the library's DiscreteSeekBar also reads its own dsb_ attributes
     * (min, max, value, colours) from them, while this stub keeps its field defaults until the
     * setters change them.
     */
    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        // Focusable, but unlike the library, which steps the value with the left and right keys,
        // this stub has no key handling.
        setFocusable(true);
    }

    public void setMin(int min) {
        mMin = min;
        if (mMax < mMin) {
            mMax = mMin;
        }
        setProgress(mValue);
    }

    public void setMax(int max) {
        mMax = max;
        if (mMin > mMax) {
            mMin = mMax;
        }
        setProgress(mValue);
    }

    public int getProgress() {
        return mValue;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(mMin, Math.min(mMax, progress));
        if (progress != mValue) {
            mValue = progress;
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, fromUser);
            }
            updateBubble();
            invalidate();
        }
    }

    public boolean isDragging() {
        return mDragging;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        mNumericTransformer = transformer;
        updateBubble();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /** thumbColor paints the thumb, indicatorColor the value bubble. */
    public void setThumbColor(int thumbColor, int indicatorColor) {
        mThumbColor = thumbColor;
        mIndicatorColor = indicatorColor;
        if (mBubbleText != null) {
            ((GradientDrawable) mBubbleText.getBackground()).setColor(indicatorColor);
        }
        invalidate();
    }

    public void setScrubberColor(int color) {
        mScrubberColor = color;
        invalidate();
    }

    private float dp(float v) {
        return v * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) dp(32) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + dp(12);
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - dp(12);
    }

    private float thumbX() {
        float fraction = mMax == mMin ? 0f : (mValue - mMin) / (float) (mMax - mMin);
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = thumbX();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTrackColor);
        canvas.drawRect(trackLeft(), cy - dp(1), trackRight(), cy + dp(1), mPaint);
        mPaint.setColor(mScrubberColor);
        canvas.drawRect(trackLeft(), cy - dp(2), x, cy + dp(2), mPaint);
        mPaint.setColor(isEnabled() ? mThumbColor : Color.GRAY);
        canvas.drawCircle(x, cy, mDragging ? dp(8) : dp(6), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                showBubble();
                trackTouch(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event.getX());
                    }
                    mDragging = false;
                    setPressed(false);
                    hideBubble();
                    invalidate();
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width <= 0 ? 0f : (x - trackLeft()) / width;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(mMin + Math.round(fraction * (mMax - mMin)), true);
        updateBubble();
    }

    private String bubbleText() {
        NumericTransformer t = mNumericTransformer;
        if (t == null) {
            return String.valueOf(mValue);
        }
        return t.useStringTransform() ? t.transformToString(mValue) : String.valueOf(t.transform(mValue));
    }

    /**
     * The library animates a marker that grows out of the thumb; this stub shows a plain rounded
     * popup at once, and none at all while the view has no window.
     */
    private void showBubble() {
        if (getWindowToken() == null) {
            return;
        }
        if (mBubble == null) {
            mBubbleText = new TextView(getContext());
            mBubbleText.setTextColor(Color.WHITE);
            mBubbleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mBubbleText.setGravity(Gravity.CENTER);
            int pad = (int) dp(8);
            mBubbleText.setPadding(pad, pad / 2, pad, pad / 2);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(14));
            background.setColor(mIndicatorColor);
            mBubbleText.setBackground(background);
            mBubble = new PopupWindow(mBubbleText, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            mBubble.setTouchable(false);
            mBubble.setClippingEnabled(false);
        }
        mBubbleText.setText(bubbleText());
        mBubbleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int[] pos = bubblePosition();
        mBubble.showAtLocation(this, Gravity.NO_GRAVITY, pos[0], pos[1]);
    }

    private int[] bubblePosition() {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        int w = mBubbleText.getMeasuredWidth();
        int h = mBubbleText.getMeasuredHeight();
        return new int[]{loc[0] + (int) thumbX() - w / 2, loc[1] - h};
    }

    private void updateBubble() {
        if (mBubble != null && mBubble.isShowing()) {
            mBubbleText.setText(bubbleText());
            mBubbleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int[] pos = bubblePosition();
            mBubble.update(pos[0], pos[1], mBubbleText.getMeasuredWidth(), mBubbleText.getMeasuredHeight());
        }
    }

    private void hideBubble() {
        if (mBubble != null && mBubble.isShowing()) {
            mBubble.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideBubble();
        super.onDetachedFromWindow();
    }
}
