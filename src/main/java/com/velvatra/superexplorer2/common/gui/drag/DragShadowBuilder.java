package com.velvatra.superexplorer2.common.gui.drag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroupOverlay;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws the rows being dragged as a stack of images over the whole window (the overlay of the
 * activity's decor view) and moves it with the finger. At the end the stack either flies into a
 * drop target or back to the rows it came from. The layers are the views getLayerSource gives
 * (by default the list passed in).
 */
public class DragShadowBuilder {

    private static final long DROP_DURATION = 250;

    private final Context context;
    private final List<View> views;
    private final List<BitmapDrawable> layers = new ArrayList<>();
    private final List<Rect> sourceBounds = new ArrayList<>();
    private ViewGroupOverlay overlay;
    private View decorView;
    private float startX, startY;
    private float dx, dy;
    private final int stackOffset = ResUtils.convertDpToPx(4);

    public DragShadowBuilder(Context context) {
        this(context, Collections.<View>emptyList());
    }

    public DragShadowBuilder(Context context, List<View> views) {
        this.context = context;
        this.views = views;
    }

    public int getLayersCount() {
        return views.size();
    }

    public View getLayerSource(int index) {
        return views.get(index);
    }

    /** Takes images of the layers and shows them where their rows are; x/y is the touch point. */
    public void build(float x, float y) {
        clear();
        startX = x;
        startY = y;
        dx = dy = 0;
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decorView = decor;
        overlay = decor.getOverlay();
        int[] location = new int[2];
        Rect first = null;
        int count = getLayersCount();
        for (int i = 0; i < count; i++) {
            View source = getLayerSource(i);
            Rect bounds;
            if (source.isAttachedToWindow() && source.getWidth() > 0) {
                source.getLocationInWindow(location);
                bounds = new Rect(location[0], location[1], location[0] + source.getWidth(),
                        location[1] + source.getHeight());
            } else {
                // a row made only for the shadow: lay it out like the first one, stacked on it
                int width = first != null ? first.width() : decor.getWidth();
                source.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                source.layout(0, 0, source.getMeasuredWidth(), source.getMeasuredHeight());
                int left = first != null ? first.left : 0;
                int top = first != null ? first.top : (int) y;
                bounds = new Rect(left, top, left + source.getMeasuredWidth(), top + source.getMeasuredHeight());
            }
            if (first == null) {
                first = new Rect(bounds);
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(bitmap));
            BitmapDrawable layer = new BitmapDrawable(context.getResources(), bitmap);
            layer.setAlpha(i == 0 ? 230 : 160);
            layers.add(layer);
            sourceBounds.add(bounds);
        }
        // the first layer is drawn on top
        for (int i = layers.size() - 1; i >= 0; i--) {
            overlay.add(layers.get(i));
        }
        place(1f, null, 1f);
    }

    /** Moves the stack with the touch point. */
    public void update(float x, float y) {
        dx = x - startX;
        dy = y - startY;
        place(1f, null, 1f);
    }

    /** Lays out the layers at the drag offset, scaled towards a target rect by fraction t. */
    private void place(float scale, Rect target, float t) {
        for (int i = 0; i < layers.size(); i++) {
            Rect src = sourceBounds.get(i);
            Rect base = i == 0 || sourceBounds.isEmpty() ? src : sourceBounds.get(0);
            int offset = i * stackOffset;
            float left = base.left + dx + offset;
            float top = base.top + dy + offset;
            float w = src.width() * scale, h = src.height() * scale;
            if (target != null) {
                left += (target.centerX() - w / 2 - left) * t;
                top += (target.centerY() - h / 2 - top) * t;
            }
            layers.get(i).setBounds((int) left, (int) top, (int) (left + w), (int) (top + h));
        }
        invalidate();
    }

    private void invalidate() {
        if (decorView != null) {
            decorView.invalidate();
        }
    }

    /** Animates the stack into the target view (or fades it where it is when null). */
    public void dropOnto(final View target, Animator.AnimatorListener listener) {
        final Rect targetRect;
        if (target != null && target.isAttachedToWindow()) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            targetRect = new Rect(location[0], location[1], location[0] + target.getWidth(),
                    location[1] + target.getHeight());
        } else {
            targetRect = null;
        }
        animate(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                if (targetRect != null) {
                    place(1f - 0.8f * t, targetRect, t);
                }
                setAlpha(1f - t);
            }
        }, listener);
    }

    /** Animates the stack back onto the rows it was taken from. */
    public void dropToSources(Animator.AnimatorListener listener) {
        final float fromX = dx, fromY = dy;
        animate(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                dx = fromX * (1 - t);
                dy = fromY * (1 - t);
                for (int i = 0; i < layers.size(); i++) {
                    Rect src = sourceBounds.get(i);
                    Rect base = i == 0 ? src : sourceBounds.get(0);
                    int offset = (int) (i * stackOffset * (1 - t));
                    int left = (int) (base.left + dx + offset + (src.left - base.left) * t);
                    int top = (int) (base.top + dy + offset + (src.top - base.top) * t);
                    layers.get(i).setBounds(left, top, left + src.width(), top + src.height());
                }
                invalidate();
            }
        }, listener);
    }

    private void animate(ValueAnimator.AnimatorUpdateListener update, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DROP_DURATION);
        animator.addUpdateListener(update);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                clear();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void setAlpha(float alpha) {
        for (int i = 0; i < layers.size(); i++) {
            layers.get(i).setAlpha((int) ((i == 0 ? 230 : 160) * alpha));
        }
        invalidate();
    }

    private void clear() {
        if (overlay != null) {
            for (BitmapDrawable layer : layers) {
                overlay.remove(layer);
            }
        }
        layers.clear();
        sourceBounds.clear();
        invalidate();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
