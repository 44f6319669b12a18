/*
 * Sizes the rows of a compact single-line list, each with an icon and a title. The base
 * constructor first loads the default icon and text sizes and the saved scale factor. init then
 * reads the padding dimensions, and applyScale multiplies all of these by the current factor and
 * writes them into a row view.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.util.ResUtils;

public class CompactListResizer extends ListResizer {

	protected int paddingTop;
	protected int paddingBottom;
	protected int paddingLeft, paddingRight;

	public CompactListResizer(Orientation orientation, ListType listType) {
		super(orientation, listType);

		init();
	}

	void init() {
		Resources res = SEApp.getRes();

		// Left and right use the default margin while top and bottom use the tighter compact
		// margin, which keeps rows short.
		paddingLeft = paddingRight = res.getDimensionPixelSize(R.dimen.margin_default);
		paddingTop = paddingBottom = res.getDimensionPixelSize(R.dimen.margin_compact);
	}

	@Override
	protected int applyScale(View listItem) {
		final float factor = getScaleFactor();

		int scaledL = (int) (paddingLeft * factor);
		int scaledT = (int) (paddingTop * factor);
		int scaledR = (int) (paddingRight * factor);
		int scaledB = (int) (paddingBottom * factor);

		float scaledtextSize = textSize * factor;
		int scaledIconSize = (int) (iconWidth * factor);

		listItem.setPadding(scaledL, scaledT, scaledR, scaledB);

		ViewGroup.MarginLayoutParams imgLayout = (ViewGroup.MarginLayoutParams) listItem.findViewById(R.id.image)
				.getLayoutParams();

		imgLayout.height = scaledIconSize;
		imgLayout.width = scaledIconSize;
		// The gap between icon and title reuses the scaled left padding, so it grows and shrinks
		// with the rest of the row.
		imgLayout.rightMargin = scaledL;

		TextView title = (TextView) listItem.findViewById(R.id.title);
		title.setTextSize(scaledtextSize);

		// The sum is not a layout size; apply stores it as a signature in the row's tag. With
		// paddings 16, 8, 16, 8, text 14 and icon 40 at factor 1, it is 102.
		return (int) (scaledL + scaledT + scaledR + scaledB + scaledtextSize + scaledIconSize);
	}

	@Override
	protected int getDefaultColumnCount(Resources resources) {
		return -1;
	}

	@Override
	protected int getDefaultIconWidth(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.listItemCompactIconSize);
	}

	@Override
	protected int getDefaultIconHeight(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.listItemCompactIconSize);
	}

	@Override
	protected float getDefaultTextSize(Resources resources) {
		return resources.getDimension(R.dimen.textNormal) / resources.getDisplayMetrics().scaledDensity;
	}

	@Override
	public int getColumnWidth() {
		// At factor 1.2 this gives the pixel width of 300 dp.
		return (int) (ResUtils.convertDpToPx(250) * getScaleFactor());
	}
}
