/*
 * Sizes the rows of a detailed list, each with an icon, a title and two subtitles. The base
 * constructor first loads the default icon and text sizes and the saved scale factor. init then
 * reads the subtitle size, title height, margins and a preferred width from resources. applyScale
 * multiplies these by the current factor and writes them into the row's padding, its icon layout
 * params and its three text views.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListType;

public class DetailedListResizer extends ListResizer {

	protected int paddingTop;
	protected int paddingBottom;
	protected int paddingLeft, paddingRight;
	protected int titleBottomMargin;
	protected int titleHeight;
	protected float subtitleTextSize;
	
	private int preferredWidth;

	public DetailedListResizer(Orientation orientation, ListType listType) {
		super(orientation, listType);

		init();
	}

	void init() {
		Resources res = SEApp.getRes();
		float scale = res.getDisplayMetrics().scaledDensity;
		// Dividing the pixel dimension by scaledDensity yields an sp value, the unit
		// setTextSize(float) expects; for example, 18 px at a scaledDensity of 1.5 gives 12 sp.
		subtitleTextSize = (res.getDimension(R.dimen.textTiny)) / scale;

		titleHeight = res.getDimensionPixelSize(R.dimen.listItemDetailedTextHeight);
		titleBottomMargin = res.getDimensionPixelSize(R.dimen.margin_compact);

		paddingLeft = paddingRight = res.getDimensionPixelSize(R.dimen.margin_default);
		paddingTop = paddingBottom = res.getDimensionPixelSize(R.dimen.margin_compact);
		preferredWidth = res.getDimensionPixelSize(R.dimen.listItemDetailedPreferredWidth);
	}

	@Override
	protected int applyScale(View listItem) {
		final float factor = getScaleFactor();

		int scaledL = (int) (paddingLeft * factor);
		int scaledT = (int) (paddingTop * factor);
		int scaledR = (int) (paddingRight * factor);
		int scaledB = (int) (paddingBottom * factor);

		float scaledtextSize = textSize * factor;
		int scaledTitleMargin = (int) (titleBottomMargin * factor);
		int scaledTextHeight = (int) (titleHeight * factor);
		float scaledSubtitleSize = subtitleTextSize * factor;
		int scaledIconSize = (int) (iconWidth * factor);

		listItem.setPadding(scaledL, scaledT, scaledR, scaledB);

		ViewGroup.MarginLayoutParams imgLayout = (ViewGroup.MarginLayoutParams) listItem.findViewById(R.id.image)
				.getLayoutParams();

		imgLayout.height = scaledIconSize;
		imgLayout.width = scaledIconSize;
		imgLayout.rightMargin = scaledL;

		TextView title = (TextView) listItem.findViewById(R.id.title);
		title.setTextSize(scaledtextSize);
		// A minimum height rather than a fixed one lets the title grow with its text but never
		// drop below the scaled height.
		title.setMinHeight(scaledTextHeight);

		((ViewGroup.MarginLayoutParams) title.getLayoutParams()).bottomMargin = scaledTitleMargin;

		((TextView) listItem.findViewById(R.id.subtitle1)).setTextSize(scaledSubtitleSize);
		((TextView) listItem.findViewById(R.id.subtitle2)).setTextSize(scaledSubtitleSize);

		// As in the other resizers, this total only marks which scale was applied; apply compares
		// it with the row's tag to skip rows already at the current size.
		return (int) (scaledL + scaledT + scaledR + scaledB + scaledtextSize + scaledTitleMargin + scaledTextHeight
				+ scaledSubtitleSize + scaledIconSize);
	}

	@Override
	protected int getDefaultColumnCount(Resources resources) {
		// This default seeds columnCount, but getColumnCount below reports -1 regardless of it.
		return 1;
	}

	@Override
	protected int getDefaultIconWidth(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.listItemDetailedIconSize);
	}

	@Override
	protected int getDefaultIconHeight(Resources resources) {
		return getDefaultIconWidth(resources);
	}

	@Override
	protected float getDefaultTextSize(Resources resources) {
		return resources.getDimension(R.dimen.textNormal) / resources.getDisplayMetrics().scaledDensity;
	}
	
	@Override
	public int getColumnCount() {
		return -1;
	}

	@Override
	public int getColumnWidth() {
		// The preferred width from resources scales with the factor; for example, 300 px at factor
		// 0.8 becomes 240 px.
		return (int) (preferredWidth * getScaleFactor());
	}
}
