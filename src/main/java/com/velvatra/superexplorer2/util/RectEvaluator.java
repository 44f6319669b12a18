package com.velvatra.superexplorer2.util;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * Calculates values for rect, for the given fraction among the
 * start and end rectangle
 */
public class RectEvaluator implements TypeEvaluator<Rect> {

	/**
	 * The same Rect is filled and returned on every call, so callers must copy it to keep a value.
	 */
	private Rect result;

	/**
	 * Creates new rect float evaluator
	 */
	public RectEvaluator() {
		this(new Rect());
	}

	/**
	 * Creates new rect float evaluator
	 * 
	 * @param result
	 *            Resulting rectangle to use when evaluating. Use this to avoid garbage
	 *            collection or to invoke the evaluator yourself
	 */
	public RectEvaluator(Rect result) {
		this.result = result;
	}

	@Override
	public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
		// Each edge is interpolated linearly and truncated toward zero. For example, 0 to 100 at
		// 0.25 gives 25, and 0 to 10 at 0.33 gives 3.
		result.left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
		result.top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
		result.right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
		result.bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);

		return result;
	}

}
