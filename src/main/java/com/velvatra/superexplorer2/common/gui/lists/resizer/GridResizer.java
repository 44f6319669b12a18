/*
 * Sizes the cells of an icon grid. Each cell gets padding, an image height with a margin beneath
 * it, and a title text size, all taken from resource dimensions times the scale factor. init fills
 * the spacing fields after the base constructor has loaded the icon height, text size and saved
 * factor.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListType;

public class GridResizer extends ListResizer {
	protected int tinySpacing;
	protected int bottomMargin;
	protected int paddingTop;
	protected int gridPadding;

	public GridResizer(Orientation orientation) {
		super(orientation, ListType.GRID);

		init();
	}

	void init() {
		Resources res = SEApp.getRes();

		gridPadding = res.getDimensionPixelSize(R.dimen.margin_compact);
		paddingTop = res.getDimensionPixelSize(R.dimen.margin_default);
		tinySpacing = res.getDimensionPixelSize(R.dimen.margin_tiny);
		// The gap under the image reuses the compact grid padding.
		bottomMargin = gridPadding;
	}

	@Override
	protected int applyScale(View listItem) {
		final float factor = getScaleFactor();

		int scaledPX = (int) (gridPadding * factor);
		int scaledPT = (int) (paddingTop * factor);
		int scaledSpacing = (int) (tinySpacing * factor);
		float scaledtextSize = textSize * factor;
		int scaledIconSize = (int) (iconHeight * factor);
		int scaledBottomMargin = (int) (bottomMargin * factor);

		// Left, right and bottom share the compact padding, while the top uses the larger default
		// margin.
		listItem.setPadding(scaledPX, scaledPT, scaledPX, scaledPX);

		ViewGroup.MarginLayoutParams imgLayout = (ViewGroup.MarginLayoutParams) listItem.findViewById(R.id.image)
				.getLayoutParams();

		imgLayout.height = scaledIconSize;
		imgLayout.bottomMargin = scaledBottomMargin;

		TextView title = (TextView) listItem.findViewById(R.id.title);
		title.setTextSize(scaledtextSize);

		// The total leaves out the side paddings and adds the spacing, which is never applied to
		// the view. It is only a signature stored in the cell's tag, not a measured height.
		return (int) (scaledPT + scaledBottomMargin + scaledSpacing + scaledtextSize + scaledIconSize);
	}

	@Override
	protected int getDefaultColumnCount(Resources resources) {
		return -1;
	}

	@Override
	protected int getDefaultIconWidth(Resources resources) {
		return 0;
	}

	@Override
	protected int getDefaultIconHeight(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.listItemGridIconHeight);
	}

	@Override
	protected float getDefaultTextSize(Resources resources) {
		return resources.getDimension(R.dimen.textSmall) / resources.getDisplayMetrics().scaledDensity;
	}
	
	@Override
	public int getColumnWidth() {
		// Columns are one and a half times the scaled icon height wide; for example, 64 px at
		// factor 1 gives 96 px.
		return (int) (iconHeight * getScaleFactor() * 1.5f);
	}
}
