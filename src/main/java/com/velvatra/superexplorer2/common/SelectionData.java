package com.velvatra.superexplorer2.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The checked items of a list in the order they were checked, with the count of those that are
 * files (not directories). paintMode says how checked rows are drawn.
 */
public abstract class SelectionData<T> {

	/**
	 * OVERLAY draws checked rows filled in; CLEAR leaves their content out.
	 */
	public enum PaintMode {
		OVERLAY, CLEAR
	}

	public final List<T> items = new ArrayList<T>();
	public int fileCount;
	public PaintMode paintMode = PaintMode.OVERLAY;

	public abstract boolean isDirectory(T item);

	public abstract long getSize(T item);

	public int size() {
		return items.size();
	}

	/**
	 * The first checked item, or null when nothing is checked.
	 */
	public T first() {
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * A copy of the items that later checks do not change.
	 */
	public List<T> snapshot() {
		return new ArrayList<T>(items);
	}

	public boolean contains(T item) {
		return items.contains(item);
	}

	/**
	 * Adds the item unless it is already there; returns whether it was added.
	 */
	public boolean add(T item) {
		if (items.contains(item)) {
			return false;
		}
		items.add(item);
		if (!isDirectory(item)) {
			fileCount++;
		}
		return true;
	}

	/**
	 * Removes the item; returns whether it was there.
	 */
	public boolean remove(T item) {
		if (!items.remove(item)) {
			return false;
		}
		if (!isDirectory(item)) {
			fileCount--;
		}
		return true;
	}

	public void clear() {
		items.clear();
		fileCount = 0;
	}
}
