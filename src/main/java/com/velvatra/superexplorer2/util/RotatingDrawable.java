/*
 * Drawable wrapper that draws another drawable turned by an angle in degrees about the centre of
 * its bounds. Bounds pass through to the wrapped drawable, and alpha, colour filter, opacity and
 * intrinsic size are forwarded to it. The ROTATION property lets an animator drive setRotation(),
 * and each change requests a redraw.
 */
package com.velvatra.superexplorer2.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * Wrapper class to apply rotation transformation over a normal drawble to be used for
 * animations.
 */
public class RotatingDrawable extends Drawable {

	/**
	 * Lets ObjectAnimator animate the angle; for example, ofFloat(d, ROTATION, 0f, 360f) gives one
	 * full turn.
	 */
	public static Property<RotatingDrawable, Float> ROTATION = new Property<RotatingDrawable, Float>(Float.class,
			"rotation") {

		@Override
		public Float get(RotatingDrawable object) {
			return object.getRotation();
		}

		@Override
		public void set(RotatingDrawable object, Float value) {
			object.setRotation(value);
		}
	};

	private Drawable drawable;
	private float rotation;

	/**
	 * Creates new rotating drawable
	 * 
	 * @param drawable
	 *            Drawable to wrap around
	 */
	public RotatingDrawable(Drawable drawable) {
		this.drawable = drawable;
		// Takes the wrapped drawable's bounds so the wrapper covers the same area.
		setBounds(drawable.getBounds());
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		drawable.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		// save() and restore() stop the rotation from affecting anything drawn on the canvas
		// afterwards.
		canvas.save();
		// The pivot is the bounds centre, so with bounds 0,0,48,48 a 90 degree turn spins in place
		// about 24,24.
		canvas.rotate(rotation, getBounds().centerX(), getBounds().centerY());
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}

}
