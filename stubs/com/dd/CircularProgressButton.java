// Stand-in for com.dd.CircularProgressButton (the served circular-progress-button 1.1.3 has another
// API); not the library's code. A button with four states chosen by progress: 0 idle, 1..99 progress
// (a ring, or a spinning arc in indeterminate mode), 100 or more complete, -1 error. Entering progress
// morphs the background to a centred circle; the other states morph it back to the full button.
package com.dd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    public enum State {
        IDLE, PROGRESS, COMPLETE, ERROR
    }

    private static final int DURATION = 400;

    /** When set, the next morph is applied without animation. */
    protected boolean mConfigurationChanged;
    protected StrokeGradientDrawable background;

    private State mState = State.IDLE;
    private int mProgress;
    private boolean mIndeterminate;
    private String mIdleText;
    private String mProgressText;
    private ColorStateList mIdleColorState;
    private ColorStateList mCompleteColorState;
    private ColorStateList mErrorColorState;
    private int mColorProgress;
    private int mColorIndicator;
    private int mColorIndicatorBackground;
    private int mStrokeWidth;
    private float mCornerRadius;
    private float mIconScale = 1f;
    private int mIconWidth;
    private MorphingAnimation mMorph;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final Path mGlyph = new Path();

    public CircularProgressButton(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Colours, texts, stroke width and corner radius come from fixed values and the theme accent
     * here. The attrs passed to the constructors reach only Button, so the library's cpb_ layout
     * attributes have no effect.
     */
    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xff0099cc);
        a.recycle();
        int accentDark = Color.rgb(Color.red(accent) * 4 / 5, Color.green(accent) * 4 / 5, Color.blue(accent) * 4 / 5);
        mIdleColorState = pressedList(accent, accentDark);
        mCompleteColorState = pressedList(0xff4caf50, 0xff388e3c);
        mErrorColorState = pressedList(0xfff44336, 0xffd32f2f);
        mColorProgress = Color.WHITE;
        mColorIndicator = accent;
        mColorIndicatorBackground = 0xffcccccc;
        mStrokeWidth = (int) (4 * density);
        mCornerRadius = 2 * density;
        mIdleText = getText() != null ? getText().toString() : "";

        background = new StrokeGradientDrawable();
        background.setCornerRadius(mCornerRadius);
        background.setStrokeWidth(mStrokeWidth);
        background.setStrokeColor(accent);
        background.setColor(mIdleColorState);
        setBackground(background);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private static ColorStateList pressedList(int normal, int pressed) {
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{pressed, normal});
    }

    // ---- progress and state ----

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        State state;
        if (progress == 0) {
            state = State.IDLE;
        } else if (progress < 0) {
            state = State.ERROR;
        } else if (progress >= 100) {
            state = State.COMPLETE;
        } else {
            state = State.PROGRESS;
        }
        if (state != mState) {
            mState = state;
            onStateChanged();
        }
        invalidate();
    }

    public boolean isIdle() {
        return mState == State.IDLE;
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        mIndeterminate = indeterminate;
        invalidate();
    }

    /** Shows the spinning arc. */
    public void startIndeterminate() {
        mIndeterminate = true;
        setProgress(50);
    }

    /** Leaves indeterminate mode and returns to idle. */
    public void stopIndeterminate() {
        stopIndeterminate(true);
    }

    /** Leaves indeterminate mode; reset also returns to idle, otherwise the state is kept. */
    public void stopIndeterminate(boolean reset) {
        mIndeterminate = false;
        if (reset) {
            setProgress(0);
        }
        invalidate();
    }

    private void onStateChanged() {
        if (mState == State.IDLE) {
            setText(mIdleText);
        } else if (mState == State.PROGRESS) {
            setText(mProgressText != null ? mProgressText : "");
        } else {
            // Complete and error show no text in this stub; onDraw draws a check or a cross
            // instead. The library shows its complete and error texts or icons.
            setText("");
        }
        if (isMorphing()) {
            return;
        }
        final ColorStateList target = getColorForState(mState);
        mMorph = new MorphingAnimation(this, background);
        if (mState == State.PROGRESS) {
            mMorph.setToWidth(getHeight());
            mMorph.setToCornerRadius(getHeight());
            mMorph.setToStrokeColor(mColorIndicatorBackground);
        } else {
            mMorph.setToWidth(getWidth());
            mMorph.setToCornerRadius(mCornerRadius);
            mMorph.setToStrokeColor(target.getDefaultColor());
        }
        mMorph.setToColor(target.getDefaultColor());
        mMorph.setDuration(getWidth() == 0 ? 0 : getAnimationDuration());
        final State state = mState;
        mMorph.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (state == mState) {
                    background.setColor(target);
                    if (state != State.PROGRESS) {
                        background.setShapeWidth(-1);
                    }
                }
            }
        });
        mMorph.start();
        mConfigurationChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isMorphing() && mState == State.PROGRESS) {
            background.setShapeWidth(h);
            background.setCornerRadius(h);
        }
    }

    /** Duration of a morph; 0 while mConfigurationChanged is set. */
    public int getAnimationDuration() {
        return mConfigurationChanged ? 0 : DURATION;
    }

    public boolean isMorphing() {
        return mMorph != null && mMorph.isRunning();
    }

    /** Whether the progress ring or arc may be drawn now. */
    protected boolean canDrawProgress() {
        return true;
    }

    public ColorStateList getColorForState(State state) {
        switch (state) {
            case COMPLETE:
                return mCompleteColorState;
            case ERROR:
                return mErrorColorState;
            case PROGRESS:
                return ColorStateList.valueOf(mColorProgress);
            default:
                return mIdleColorState;
        }
    }

    // ---- texts ----

    public void setIdleText(String text) {
        mIdleText = text;
        if (mState == State.IDLE) {
            setText(text);
        }
    }

    /** Text shown inside the ring in the progress state; null shows none. */
    public void setProgressText(String text) {
        mProgressText = text;
        if (mState == State.PROGRESS) {
            setText(text != null ? text : "");
        }
    }

    // ---- colours and sizes ----

    public int getColorIndicator() {
        return mColorIndicator;
    }

    public void setColorIndicator(int color) {
        mColorIndicator = color;
        invalidate();
    }

    public int getColorProgress() {
        return mColorProgress;
    }

    public void setColorProgress(int color) {
        mColorProgress = color;
        if (mState == State.PROGRESS && !isMorphing()) {
            background.setColor(color);
        }
    }

    public int getColorIndicatorBackground() {
        return mColorIndicatorBackground;
    }

    public void setColorIndicatorBackground(int color) {
        mColorIndicatorBackground = color;
        if (mState == State.PROGRESS && !isMorphing()) {
            background.setStrokeColor(color);
        }
    }

    public ColorStateList getIdleColorState() {
        return mIdleColorState;
    }

    public void setIdleColorState(ColorStateList colorStateList) {
        mIdleColorState = colorStateList;
        if (mState == State.IDLE && !isMorphing()) {
            background.setColor(colorStateList);
            background.setStrokeColor(colorStateList.getDefaultColor());
        }
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        background.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getIconScale() {
        return mIconScale;
    }

    /** Scales the icon set with setIcon, relative to its intrinsic size. */
    public void setIconScale(float scale) {
        mIconScale = scale;
        Drawable[] d = getCompoundDrawables();
        if (d[0] != null) {
            d[0].setBounds(0, 0, (int) (d[0].getIntrinsicWidth() * scale), (int) (d[0].getIntrinsicHeight() * scale));
            mIconWidth = d[0].getBounds().width();
            // TextView's own method, so a subclass's icon animation does not run again.
            super.setCompoundDrawables(d[0], d[1], d[2], d[3]);
        }
    }

    // ---- icon ----

    /** Shows the drawable resource centred on the button; 0 removes the icon. */
    public void setIcon(int resId) {
        Drawable icon = resId == 0 ? null : prepareDrawable(getResources().getDrawable(resId));
        setCompoundDrawables(icon, null, null, null);
    }

    /** Gives the icon its bounds; subclasses may wrap it. */
    protected Drawable prepareDrawable(Drawable drawable) {
        drawable = drawable.mutate();
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * mIconScale),
                (int) (drawable.getIntrinsicHeight() * mIconScale));
        return drawable;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        mIconWidth = left != null ? left.getBounds().width() : 0;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        if (getCompoundDrawables()[0] != null) {
            // The icon is moved from the left padding to the middle of the button.
            canvas.save();
            canvas.translate((getWidth() - mIconWidth) / 2f - getPaddingLeft(), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
            if ((mState == State.COMPLETE || mState == State.ERROR) && getText().length() == 0) {
                drawGlyph(canvas, mState == State.COMPLETE);
            }
        }
        if (mState == State.PROGRESS && canDrawProgress()) {
            drawProgress(canvas);
        }
    }

    private void drawProgress(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float half = size / 2f - mStrokeWidth / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mArcRect.set(cx - half, cy - half, cx + half, cy + half);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mColorIndicator);
        if (mIndeterminate) {
            long t = SystemClock.uptimeMillis();
            float start = (t * 0.36f) % 360f;
            float sweep = 30f + 240f * (0.5f + 0.5f * (float) Math.sin(t / 300.0));
            canvas.drawArc(mArcRect, start, sweep, false, mPaint);
            postInvalidateOnAnimation();
        } else {
            float sweep = 360f * Math.min(mProgress, 100) / 100f;
            canvas.drawArc(mArcRect, -90f, sweep, false, mPaint);
        }
    }

    /** A check mark for complete, a cross for error. */
    private void drawGlyph(Canvas canvas, boolean check) {
        float s = Math.min(getWidth(), getHeight()) * 0.3f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mGlyph.reset();
        if (check) {
            mGlyph.moveTo(cx - s * 0.5f, cy);
            mGlyph.lineTo(cx - s * 0.15f, cy + s * 0.35f);
            mGlyph.lineTo(cx + s * 0.5f, cy - s * 0.35f);
        } else {
            mGlyph.moveTo(cx - s * 0.4f, cy - s * 0.4f);
            mGlyph.lineTo(cx + s * 0.4f, cy + s * 0.4f);
            mGlyph.moveTo(cx + s * 0.4f, cy - s * 0.4f);
            mGlyph.lineTo(cx - s * 0.4f, cy + s * 0.4f);
        }
        mPaint.setStrokeWidth(Math.max(2f, s / 6f));
        mPaint.setColor(getCurrentTextColor());
        canvas.drawPath(mGlyph, mPaint);
    }

    // ---- saved state ----

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("progress", mProgress);
        state.putBoolean("indeterminate", mIndeterminate);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            mIndeterminate = bundle.getBoolean("indeterminate");
            // The restored state is shown without a morph animation.
            mConfigurationChanged = true;
            setProgress(bundle.getInt("progress"));
            mConfigurationChanged = false;
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
