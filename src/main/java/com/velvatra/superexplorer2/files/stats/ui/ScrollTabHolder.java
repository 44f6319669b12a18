/*
 * Callback contract between a scrolling page and its host: a page reports list or scroll-view
 * movement tagged with its page position, and the host can ask a page to match a header height.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.widget.AbsListView;
import android.widget.ScrollView;

public interface ScrollTabHolder {
	void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition);

	void onScroll(ScrollView view, int x, int y, int oldX, int oldY,
			int pagePosition);

	void adjustScroll(int scrollHeight, boolean isVisible);
}
