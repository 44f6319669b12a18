package com.velvatra.superexplorer2.util;

import android.view.animation.Interpolator;

/**
 * Cubic bezier ease curve from (0,0) to (1,1) with control points (0.4, 0) and (0.2, 1).
 */
public class BezierInterpolator implements Interpolator {
	private final float mX1, mY1, mX2, mY2;

	public BezierInterpolator() {
		this(0.4f, 0f, 0.2f, 1f);
	}

	public BezierInterpolator(float x1, float y1, float x2, float y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	private static float bezier(float t, float p1, float p2) {
		float u = 1 - t;
		return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
	}

	@Override
	public float getInterpolation(float x) {
		if (x <= 0) return 0;
		if (x >= 1) return 1;
		// find t for x by bisection, then evaluate y(t)
		float lo = 0, hi = 1, t = x;
		for (int i = 0; i < 20; i++) {
			t = (lo + hi) / 2;
			if (bezier(t, mX1, mX2) < x) {
				lo = t;
			} else {
				hi = t;
			}
		}
		return bezier(t, mY1, mY2);
	}
}
