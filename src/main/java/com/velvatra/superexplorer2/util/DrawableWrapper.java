/*
 * Passes drawing, bounds, state, size and padding calls on to a wrapped Drawable. Invalidation and
 * scheduling requests from the wrapped drawable are relayed to the wrapper's own callback. The
 * wrapped drawable can be swapped at any time through setWrappedDrawable.
 */
package com.velvatra.superexplorer2.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that delegates to a wrapped drawable (the platform one is API 23+).
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {
	/**
	 * Almost every override dereferences this, so it must be non-null before the wrapper is drawn
	 * or measured.
	 */
	private Drawable mDrawable;

	public DrawableWrapper(Drawable drawable) {
		setWrappedDrawable(drawable);
	}

	public Drawable getWrappedDrawable() {
		return mDrawable;
	}

	public void setWrappedDrawable(Drawable drawable) {
		// The old drawable is detached so that its later invalidations no longer reach this
		// wrapper.
		if (mDrawable != null) {
			mDrawable.setCallback(null);
		}
		mDrawable = drawable;
		if (drawable != null) {
			// With this wrapper as its callback, an invalidate in the wrapped drawable reaches
			// invalidateDrawable below and from there the wrapper's own callback.
			drawable.setCallback(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// subclasses may override onBoundsChange without calling super
		if (!mDrawable.getBounds().equals(getBounds())) {
			mDrawable.setBounds(getBounds());
		}
		mDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}

	@Override
	public boolean isStateful() {
		return mDrawable.isStateful();
	}

	@Override
	public boolean setState(int[] stateSet) {
		return mDrawable.setState(stateSet);
	}

	@Override
	public int[] getState() {
		return mDrawable.getState();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// Returns the wrapped drawable's answer, so the wrapper redraws only when the wrapped
		// drawable's look changed.
		return mDrawable.setState(state);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		return super.setVisible(visible, restart) || mDrawable.setVisible(visible, restart);
	}

	@Override
	public Drawable getCurrent() {
		return mDrawable.getCurrent();
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return mDrawable.getMinimumWidth();
	}

	@Override
	public int getMinimumHeight() {
		return mDrawable.getMinimumHeight();
	}

	@Override
	public boolean getPadding(Rect padding) {
		return mDrawable.getPadding(padding);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// The who argument is ignored; each request from the wrapped drawable is passed on as the
		// wrapper's own.
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}
}
