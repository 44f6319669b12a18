/*
 * Sizes gallery tiles by setting only the image height, which is the tile-height dimension times
 * the scale factor. The column width reported to the grid equals that scaled height. The factor
 * may go up to 1.5 instead of the base limit of 1.25.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListType;

public class GalleryGridResizer extends ListResizer {

	public GalleryGridResizer(Orientation orientation) {
		super(orientation, ListType.GALLERY);
	}

	@Override
	protected int applyScale(View item) {
		int size = (int) (iconHeight * getScaleFactor());

		ViewGroup.MarginLayoutParams imgLayout = (ViewGroup.MarginLayoutParams) item.findViewById(R.id.image)
				.getLayoutParams();
		imgLayout.height = size;

		// The returned height doubles as the signature that apply keeps in the tile's tag.
		return size;
	}

	@Override
	public int getColumnCount() {
		return -1;
	}

	@Override
	protected int getDefaultColumnCount(Resources resources) {
		return 2;
	}

	@Override
	protected int getDefaultIconWidth(Resources resources) {
		// Width is unused here; getColumnWidth derives the tile width from the height.
		return 0;
	}

	@Override
	protected int getDefaultIconHeight(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.listItemGalleryTileHeight);
	}

	@Override
	protected float getDefaultTextSize(Resources resources) {
		return resources.getDimension(R.dimen.textSmall) / resources.getDisplayMetrics().scaledDensity;
	}
	
	@Override
	public int getColumnWidth() {
		return (int) (iconHeight * getScaleFactor());
	}

	@Override
	public float getMaxFactor() {
		return 1.5f;
	}
}
