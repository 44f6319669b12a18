/*
 * Static helpers for Android view effects: fades, slides, shake and bounce animations, animated
 * drawable bounds and rotation, tinting, underlining, pointer coordinate lookup and a dimmed
 * disabled look. The fade and slide helpers drive the view's own ViewPropertyAnimator and set
 * visibility in start or end callbacks, so a GONE view can be shown by them. The ObjectAnimator
 * helpers either start their animator or return it unstarted for the caller, as noted per method.
 * Several helpers put the view on a hardware layer for the animation and reset it to none when it
 * finishes.
 */
package com.velvatra.superexplorer2.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;

public class ViewUtils {

    public static void setBackground(View view, Drawable drawable) {
        // API 16 added setBackground; older versions fall back to the deprecated
        // setBackgroundDrawable, which the suppression on the local variable covers.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            @SuppressWarnings("deprecation")
            Drawable drawable1 = drawable;
            view.setBackgroundDrawable(drawable1);
        }
    }

    public static void fade(boolean show, final View view, long duration) {
        if (show) {
            fadeIn(view, duration);
        } else {
            fadeOut(view, duration);
        }
    }

    public static void fadeIn(final View view) {
        fadeIn(view, 500);
    }

    public static void fadeIn(final View view, long duration) {
        // The hardware layer lasts only for the animation; the end callback resets it to
        // LAYER_TYPE_NONE.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Animates from the current alpha, not from 0, so a view already at alpha 1 just becomes
        // visible without a fade. Because animate() returns the view's shared animator,
        // setListener replaces any listener a previous helper set on it.
        view.animate().alpha(1f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationStart(Animator animation) {
                        // Becoming VISIBLE at start lets a GONE view appear as the fade begins.
                        view.setVisibility(View.VISIBLE);
                    }
                    public void onAnimationEnd(Animator animation) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    public static void fadeOut(final View view) {
        fadeOut(view, 500);
    }

    public static void fadeOut(final View view, long duration) {
        // Default end action hides the view fully, so it no longer takes layout space.
        fadeOut(view, duration, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void fadeOut(final View view, long duration, final Runnable runnable) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.animate().alpha(0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // The caller's runnable runs before the layer is cleared and must not be
                        // null.
                        runnable.run();
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    public static void slideUp(final View view) {
        // Start offset is the distance from the view's top to the parent's bottom; e.g. parent
        // bottom 1000 and view top 700 place the view 300 px lower before it glides back to 0.
        int valueFrom = ((View) view.getParent()).getBottom() - view.getTop();
        view.setTranslationY(valueFrom);
        view.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {

                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                });
    }

    public static ViewPropertyAnimator slideDown(View view, Runnable runnable) {
        return slideDown(view, 500, runnable);
    }

    /**
     * Returns the scheduled animator so callers can chain or cancel it; the view stays translated
     * off the bottom afterwards, its visibility is not changed, and a null runnable is skipped.
     */
    public static ViewPropertyAnimator slideDown(View view, int duration, final Runnable runnable) {
        View parent = ((View) view.getParent());
        return view.animate()
                .translationY(parent.getBottom() - view.getTop())
                .setInterpolator(new DecelerateInterpolator(2))
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {

                    public void onAnimationEnd(Animator animation) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }

                });
    }

    public static ObjectAnimator slideFadeIn(final View view) {
        return slideFadeIn(view, 500);
    }

    public static ObjectAnimator slideFadeIn(final View view, int duration) {
        // The view starts 16 dp below its place and fully transparent, then rises while fading in.
        final int translate = ResUtils.convertDpToPx(16);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translate, 0f))
                .setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // Returned unstarted; the caller must call start().
        return animator;
    }

    public static ObjectAnimator rotatingFadeIn(RotatingDrawable drawable, int duration) {
        Rect rectTo = drawable.copyBounds();
        ObjectAnimator animator = null;
        // With empty bounds nothing animates and null is returned, so callers must check the
        // result.
        if (!rectTo.isEmpty()) {
            // Inset is 15% of the width on every side; e.g. 100 px wide bounds get inset 15, so
            // the drawable grows from a 70 px wide rect back to full size while turning from 30 to
            // 0 degrees.
            int inset = (int) ((float) rectTo.width() * 0.15f);
            Rect rectFrom = new Rect(rectTo);
            rectFrom.inset(inset, inset);
            animator = ObjectAnimator.ofPropertyValuesHolder(drawable,
                    PropertyValuesHolder.ofObject("bounds", new RectEvaluator(), rectFrom, rectTo),
                    PropertyValuesHolder.ofFloat(RotatingDrawable.ROTATION, 30f, 0f));
            animator.setDuration(duration);
            animator.setInterpolator(new DecelerateInterpolator(2));
            // Unlike slideFadeIn, this animator is started here.
            animator.start();
        }
        return animator;
    }

    public static ObjectAnimator rotatingFadeOut(RotatingDrawable drawable, int duration) {
        return rotatingFadeOut(drawable, duration, new DecelerateInterpolator(2));
    }

    /**
     * Mirror of rotatingFadeIn: shrinks by the same 15% inset and turns from 0 to 30 degrees with
     * the given interpolator, returning null for empty bounds.
     */
    public static ObjectAnimator rotatingFadeOut(RotatingDrawable drawable, int duration, Interpolator interpolator) {
        Rect rectFrom = drawable.copyBounds();
        ObjectAnimator animator = null;
        if (!rectFrom.isEmpty()) {
            int inset = (int) ((float) rectFrom.width() * 0.15f);
            Rect rectTo = new Rect(rectFrom);
            rectTo.inset(inset, inset);
            animator = ObjectAnimator.ofPropertyValuesHolder(drawable,
                    PropertyValuesHolder.ofObject("bounds", new RectEvaluator(), rectFrom, rectTo),
                    PropertyValuesHolder.ofFloat(RotatingDrawable.ROTATION, 0f, 30f));
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.start();
        }
        return animator;
    }

    public static void shake(final View view) {
        // Keyframes swing ±25 px, then ±15 and ±6 before settling at 0, so the shake decays over
        // its 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f);
        animator.setInterpolator(new AccelerateInterpolator());
        // Hardware layer is set on start and cleared on both end and cancel.
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

        });
        animator.setDuration(500);
        animator.start();
    }

    public static void bounce(View view) {
        // Scales from 90% back to full size; the overshoot interpolator pushes slightly past 1
        // before settling.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        objectAnimator.setDuration(500);
        objectAnimator.setInterpolator(new OvershootInterpolator());
        objectAnimator.start();
    }

    public static void tintDrawable(Context context, Drawable icon) {
        // LightingColorFilter multiplies each channel by the colour and adds 0, so white pixels
        // take the primary colour and black stays black; the passed drawable itself is changed.
        icon.setColorFilter(new LightingColorFilter(context.getResources().getColor(R.color.color_primary_reference), 0));
    }

    public static void underlineText(TextView textView) {
        CharSequence text = textView.getText();
        SpannableString string = new SpannableString(text);
        // One span covers the whole current text; an empty text gets a zero-length span.
        string.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        textView.setText(string);
    }

    public static float getX(MotionEvent mv, int pointerId) {
        float x;
        // -1 means no tracked pointer; an id missing from the event gets index -1 from
        // findPointerIndex, and both cases fall back to the first pointer's coordinate.
        if (pointerId != -1) {
            int pointerIndex = mv.findPointerIndex(pointerId);
            if (pointerIndex >= 0 && pointerIndex < mv.getPointerCount()) {
                x = mv.getX(pointerIndex);
            } else {
                x = mv.getX();
            }
        } else {
            x = mv.getX();
        }
        return x;
    }

    public static float getY(MotionEvent mv, int pointerId) {
        float y;
        // Same lookup as getX, for the vertical coordinate.
        if (pointerId != -1) {
            int pointerIndex = mv.findPointerIndex(pointerId);
            if (pointerIndex >= 0 && pointerIndex < mv.getPointerCount()) {
                y = mv.getY(pointerIndex);
            } else {
                y = mv.getY();
            }
        } else {
            y = mv.getY();
        }
        return y;
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are dimmed to 40% opacity as a visual cue.
        view.setAlpha(enabled ? 1 : 0.40f);
    }

}
