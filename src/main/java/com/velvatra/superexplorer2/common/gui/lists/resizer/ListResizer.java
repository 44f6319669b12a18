/*
 * Holds a list layout's scale factor and default sizes, and applies the scaled sizes to item views
 * through a subclass hook. forList picks the subclass for a list type and screen orientation. The
 * constructor loads resource defaults and the factor saved under a key built from type and
 * orientation. setScaleFactor bounds and snaps pinch input, apply rescales only rows whose tag
 * differs from the latest signature, and save writes the factor back.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.Utils;

public abstract class ListResizer {
	public enum Orientation {
		PORTRAIT, LANDSCAPE;
	}

	protected ListType type;
	protected Orientation orientation;
	protected int columnCount;
	private float scaleFactor = 1;

	// size of this depends on the view size and layout sizes
	private int appliedSize;
	/**
	 * Kept in sp, the unit the subclasses pass to TextView.setTextSize.
	 */
	protected float textSize;
	protected float iconWidth;
	protected float iconHeight;
	/**
	 * Distance within which a requested factor snaps to the minimum, the maximum or 1.
	 */
	private final float snapThreshold = 0.05f;

	public ListResizer(Orientation orientation, ListType type) {
		this.type = type;
		this.orientation = orientation;
		// Runs before the subclass constructors, so only the abstract getters, which read the
		// passed resources, supply values here.
		setDefaults(SEApp.getRes());
	}

	void setDefaults(Resources resources) {
		columnCount = getDefaultColumnCount(resources);
		textSize = getDefaultTextSize(resources);
		iconWidth = getDefaultIconWidth(resources);
		iconHeight = getDefaultIconHeight(resources);

		// With no saved value, the factor starts at 1.
		scaleFactor = Preferences.get(getPreferenceId(), 1f);
	}

	public void apply(View listItem) {
		Object tagObj = listItem.getTag(R.id.scale_tag);
		// A row is rescaled when it has no tag or its tag differs from the last returned
		// signature. setScaleFactor resets appliedSize to 0 so that rows tagged earlier no longer
		// match.
		if (tagObj == null || !tagObj.equals(appliedSize)) {
			appliedSize = applyScale(listItem);
			listItem.setTag(R.id.scale_tag, appliedSize);
		}
	}

	public int getColumnWidth() {
		return -1;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float factor) {
		float min = getMinFactor();
		float max = getMaxFactor();

		// Values at or beyond the bounds are ignored and leave the factor as it was. Within the
		// default bounds, 0.78 snaps to 0.75, 1.03 snaps to 1 and 1.22 snaps to 1.25.
		if (factor > min && factor < max) {
			if (factor - min < snapThreshold) {
				factor = min;
			} else if (max - factor < snapThreshold) {
				factor = max;
			} else if (Math.abs(1 - factor) < snapThreshold) {
				factor = 1;
			}

			if (factor != scaleFactor) {
				// A vibration signals that the factor landed on one of the snap points.
				if (factor == 1 || factor == max || factor == min) {
					Utils.vibrate();
				}

				scaleFactor = factor;
				
				// This makes sure that the list item is scaled when the scale
				// factor is changed
				appliedSize = 0;
			}
		}
	}

	public float getMinFactor() {
		return 0.75f;
	}

	public float getMaxFactor() {
		return 1.25f;
	}

	public void setColumnCount(int count) {
		columnCount = count;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	protected String getPreferenceId() {
		// The key is "scale_", the type's string form, "_", then PORTRAIT or LANDSCAPE, so each
		// type and orientation keeps its own saved factor.
		return "scale_" + getType() + "_" + getOrientation();
	}

	public final ListType getType() {
		return type;
	}

	public void save() {
		Preferences.put(getPreferenceId(), scaleFactor);
	}

	protected abstract int getDefaultColumnCount(Resources resources);

	protected abstract int getDefaultIconWidth(Resources resources);

	protected abstract int getDefaultIconHeight(Resources resources);

	protected abstract float getDefaultTextSize(Resources resources);

	protected abstract int applyScale(View listItem);

	public static ListResizer forList(ListType type, int screenOrientation) {
		ListResizer listResizer;
		// Any orientation value other than portrait maps to LANDSCAPE.
		Orientation orientation = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? Orientation.PORTRAIT
				: Orientation.LANDSCAPE;

		switch (type) {
		case GRID:
			listResizer = new GridResizer(orientation);
			break;
		case COMPACT:
		case HYBRID_COMPACT:
			listResizer = new CompactListResizer(orientation, type);
			break;
		case GALLERY:
			listResizer = new GalleryGridResizer(orientation);
			break;
		// Every type not matched above uses the detailed row layout.
		default:
			listResizer = new DetailedListResizer(orientation, type);
		}

		return listResizer;
	}
}
