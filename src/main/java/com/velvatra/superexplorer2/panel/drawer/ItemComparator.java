/*
 * Orders drawer items by the chosen mode: by id, by usage count, by position, or by label text,
 * which is also the fallback for any other mode.
 */
package com.velvatra.superexplorer2.panel.drawer;

import com.velvatra.superexplorer2.util.Utils;

import java.util.Comparator;

public class ItemComparator<T extends CategorySortInterface> implements Comparator<T> {
	private CategorySortInterface.Mode mode;
	
	public ItemComparator(CategorySortInterface.Mode mode) {
		this.mode = mode;
	}
	
	@Override
	public int compare(CategorySortInterface a, CategorySortInterface b) {
		switch (mode) {
		case by_time:
			return Utils.compare(a.getId(), b.getId());
		case by_usage:
			// Arguments are swapped so higher usage counts sort first.
			return Utils.compare(b.getUsageCount(), a.getUsageCount());
		case by_custom:
			return Utils.compare(a.getPosition(), b.getPosition());
		case by_name:
		default:
			return a.getLabel().toString().compareTo(b.getLabel().toString());
		}
	}
}
