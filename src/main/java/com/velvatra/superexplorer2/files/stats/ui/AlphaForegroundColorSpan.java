package com.velvatra.superexplorer2.files.stats.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Foreground colour span whose alpha can be changed, e.g. to fade a toolbar title in.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

	private float alpha = 1f;

	public AlphaForegroundColorSpan(int color) {
		super(color);
	}

	/**
	 * @param alpha 0 (transparent) to 1 (the colour's own alpha)
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public float getAlpha() {
		return alpha;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		int color = getForegroundColor();
		ds.setColor(Color.argb((int) (Color.alpha(color) * alpha), Color.red(color),
				Color.green(color), Color.blue(color)));
	}
}
