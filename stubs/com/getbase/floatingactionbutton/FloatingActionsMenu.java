// Stand-in for com.getbase.floatingactionbutton.FloatingActionsMenu, not the library's code. It replaces
// the class of the served floatingactionbutton 1.10.1 AAR (whose other classes are still used), because
// the app calls members that release lacks: showArrow, dismissArrow, setColor, setCustomExpandDrawable.
// A main button (id fab_expand_menu_button) with a plus icon; the child buttons stack above it (or below,
// for expandDirection down) and slide out on expand. Labels are made for children that have a title.
package com.getbase.floatingactionbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Builds a menu view whose main button, made in init from the styled attributes, carries an
 * ExpandIcon that draws a plus, an arrow or a custom drawable. Children that have a title get a
 * TextView label once inflation finishes, but only when a label style is set. onLayout stacks the
 * child buttons in one column above or below the main button and stores in mOffsets the
 * translation that hides each one behind it. expand and collapse animate each button and label
 * between that offset and zero while fading them, and rotate the plus by 135 degrees.
 */
public class FloatingActionsMenu extends ViewGroup {

    private static final int EXPAND_DOWN = 1;
    private static final int DURATION = 300;
    private static final float EXPANDED_ROTATION = 135f;

    private int mExpandDirection;
    private int mButtonSpacing;
    private int mLabelsMargin;
    private int mLabelsStyle;
    private boolean mExpanded;
    private FloatingActionButton mAddButton;
    private ExpandIcon mIcon;
    private ValueAnimator mRotation;
    private boolean mAnimating;
    // Translation of each child button that puts it behind the main button (collapsed).
    private final HashMap<View, Float> mOffsets = new HashMap<>();

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources res = getResources();
        mButtonSpacing = res.getDimensionPixelSize(R.dimen.fab_actions_spacing);
        mLabelsMargin = res.getDimensionPixelSize(R.dimen.fab_labels_margin);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionsMenu, 0, 0);
        int plusColor = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonPlusIconColor, Color.WHITE);
        int colorNormal = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonColorNormal, 0xff33b5e5);
        int colorPressed = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonColorPressed, 0xff0099cc);
        int size = a.getInt(R.styleable.FloatingActionsMenu_fab_addButtonSize, FloatingActionButton.SIZE_NORMAL);
        boolean strokeVisible = a.getBoolean(R.styleable.FloatingActionsMenu_fab_addButtonStrokeVisible, true);
        mLabelsStyle = a.getResourceId(R.styleable.FloatingActionsMenu_fab_labelStyle, 0);
        mExpandDirection = a.getInt(R.styleable.FloatingActionsMenu_fab_expandDirection, 0);
        a.recycle();

        mIcon = new ExpandIcon(plusColor, res.getDimension(R.dimen.fab_plus_icon_size),
                res.getDimension(R.dimen.fab_plus_icon_stroke));
        mAddButton = new FloatingActionButton(context);
        mAddButton.setId(R.id.fab_expand_menu_button);
        mAddButton.setSize(size);
        mAddButton.setStrokeVisible(strokeVisible);
        mAddButton.setColorNormal(colorNormal);
        mAddButton.setColorPressed(colorPressed);
        mAddButton.setIconDrawable(mIcon);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(mAddButton, super.generateDefaultLayoutParams());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(mAddButton);
        if (mLabelsStyle == 0) {
            return;
        }
        Context labelContext = new ContextThemeWrapper(getContext(), mLabelsStyle);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (!(child instanceof FloatingActionButton) || child == mAddButton) {
                continue;
            }
            FloatingActionButton button = (FloatingActionButton) child;
            if (button.getTitle() == null || button.getTag(R.id.fab_label) != null) {
                continue;
            }
            TextView label = new TextView(labelContext);
            label.setTextAppearance(getContext(), mLabelsStyle);
            label.setText(button.getTitle());
            addView(label);
            button.setTag(R.id.fab_label, label);
        }
    }

    private boolean isLabel(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag(R.id.fab_label) == view) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int buttonWidth = 0;
        int labelWidth = 0;
        int height = 0;
        int buttons = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE && child != mAddButton) {
                continue;
            }
            if (isLabel(child)) {
                labelWidth = Math.max(labelWidth, child.getMeasuredWidth());
            } else {
                buttonWidth = Math.max(buttonWidth, child.getMeasuredWidth());
                height += child.getMeasuredHeight();
                buttons++;
            }
        }
        height += mButtonSpacing * Math.max(0, buttons - 1);
        int width = buttonWidth + (labelWidth > 0 ? labelWidth + mLabelsMargin : 0);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the value 1 (down) is told apart here, and every other fab_expandDirection value
        // stacks the buttons upward, whereas the library also expands left (2) and right (3).
        boolean down = mExpandDirection == EXPAND_DOWN;
        int columnWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isLabel(child)) {
                columnWidth = Math.max(columnWidth, child.getMeasuredWidth());
            }
        }
        int columnCenter = (r - l) - columnWidth / 2;
        int addHeight = mAddButton.getMeasuredHeight();
        int addTop = down ? 0 : (b - t) - addHeight;
        int addCenterY = addTop + addHeight / 2;
        layoutButton(mAddButton, columnCenter, addTop, 0);

        int next = down ? addTop + addHeight + mButtonSpacing : addTop - mButtonSpacing;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mAddButton || isLabel(child) || child.getVisibility() == GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            int top = down ? next : next - h;
            float collapsedOffset = addCenterY - (top + h / 2f);
            layoutButton(child, columnCenter, top, collapsedOffset);
            next = down ? top + h + mButtonSpacing : top - mButtonSpacing;
        }
    }

    private void layoutButton(View button, int columnCenter, int top, float collapsedOffset) {
        int w = button.getMeasuredWidth();
        int h = button.getMeasuredHeight();
        int left = columnCenter - w / 2;
        button.layout(left, top, left + w, top + h);
        View label = (View) button.getTag(R.id.fab_label);
        if (label != null) {
            int lw = label.getMeasuredWidth();
            int lh = label.getMeasuredHeight();
            int labelRight = left - mLabelsMargin;
            int labelTop = top + (h - lh) / 2;
            label.layout(labelRight - lw, labelTop, labelRight, labelTop + lh);
        }
        if (button == mAddButton) {
            return;
        }
        mOffsets.put(button, collapsedOffset);
        if (!mAnimating) {
            applyState(button, mExpanded ? 0f : collapsedOffset, mExpanded ? 1f : 0f);
        }
    }

    private static void applyState(View button, float translation, float alpha) {
        button.setTranslationY(translation);
        button.setAlpha(alpha);
        button.setVisibility(alpha > 0f ? VISIBLE : INVISIBLE);
        View label = (View) button.getTag(R.id.fab_label);
        if (label != null) {
            label.setTranslationY(translation);
            label.setAlpha(alpha);
        }
    }

    private void animateButtons(final boolean expand) {
        mAnimating = true;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            Float offset = mOffsets.get(child);
            if (child == mAddButton || offset == null) {
                continue;
            }
            float collapsed = offset;
            if (expand) {
                applyState(child, collapsed, 0f);
                child.setVisibility(VISIBLE);
            }
            View label = (View) child.getTag(R.id.fab_label);
            if (label != null) {
                label.animate().translationY(expand ? 0f : collapsed).alpha(expand ? 1f : 0f)
                        .setDuration(DURATION).setInterpolator(new DecelerateInterpolator(2));
            }
            child.animate().translationY(expand ? 0f : collapsed).alpha(expand ? 1f : 0f)
                    .setDuration(DURATION).setInterpolator(new DecelerateInterpolator(2))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mAnimating = false;
                            if (!mExpanded) {
                                child.setVisibility(INVISIBLE);
                            }
                        }
                    });
        }
        if (mRotation != null) {
            mRotation.cancel();
        }
        mRotation = ValueAnimator.ofFloat(mIcon.mRotation, expand ? EXPANDED_ROTATION : 0f);
        mRotation.setDuration(DURATION);
        mRotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mIcon.setRotation((Float) animation.getAnimatedValue());
            }
        });
        mRotation.start();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        if (!mExpanded) {
            mExpanded = true;
            animateButtons(true);
        }
    }

    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            animateButtons(false);
        }
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    /** Colours of the main button. */
    public void setColor(int colorNormal, int colorPressed) {
        mAddButton.setColorNormal(colorNormal);
        mAddButton.setColorPressed(colorPressed);
    }

    /** Shows drawable instead of the plus on the main button; null brings the plus back. */
    public void setCustomExpandDrawable(Drawable drawable) {
        mIcon.setCustom(drawable);
    }

    /**
     * Shows an arrow on the main button pointing to the other panel: right for panel 0, left
     * otherwise.
     */
    public void showArrow(int panelIndex) {
        mIcon.setArrow(panelIndex == 0 ? 1 : -1);
    }

    /** Removes the arrow shown by showArrow. */
    public void dismissArrow() {
        mIcon.setArrow(0);
    }

    /** The main button's icon: an arrow if set, else the custom drawable, else a rotatable plus. */
    private static class ExpandIcon extends Drawable {
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float mSize;
        float mRotation;
        int mArrow;
        Drawable mCustom;

        ExpandIcon(int color, float size, float stroke) {
            mSize = size;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void setRotation(float rotation) {
            mRotation = rotation;
            invalidateSelf();
        }

        void setArrow(int direction) {
            mArrow = direction;
            invalidateSelf();
        }

        void setCustom(Drawable custom) {
            if (mCustom != null) {
                mCustom.setCallback(null);
            }
            mCustom = custom;
            if (custom != null) {
                custom.setBounds(getBounds());
                custom.setCallback(getCallback());
            }
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            if (mCustom != null) {
                mCustom.setBounds(bounds);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float half = mSize / 2f;
            if (mArrow != 0) {
                canvas.save();
                canvas.scale(mArrow, 1f, cx, cy);
                canvas.drawLine(cx - half, cy, cx + half, cy, mPaint);
                canvas.drawLine(cx + half, cy, cx, cy - half, mPaint);
                canvas.drawLine(cx + half, cy, cx, cy + half, mPaint);
                canvas.restore();
            } else if (mCustom != null) {
                mCustom.draw(canvas);
            } else {
                canvas.save();
                canvas.rotate(mRotation, cx, cy);
                canvas.drawLine(cx - half, cy, cx + half, cy, mPaint);
                canvas.drawLine(cx, cy - half, cx, cy + half, mPaint);
                canvas.restore();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
