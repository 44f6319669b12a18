/*
 * Caches the last loaded list, so starting the loader again delivers it at once; a new load runs
 * only when nothing is cached or the content changed.
 */
package com.velvatra.superexplorer2.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

/**
 * Loader of a list of items; keeps the last result and delivers it again when restarted.
 */
public abstract class ItemListLoader<T> extends AsyncTaskLoader<List<T>> {
	private List<T> mItems;

	public ItemListLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(List<T> items) {
		// After a reset, a late result is dropped and not cached.
		if (isReset()) {
			return;
		}
		mItems = items;
		// A result that arrives while stopped is kept and delivered on the next start.
		if (isStarted()) {
			super.deliverResult(items);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mItems != null) {
			deliverResult(mItems);
		}
		if (takeContentChanged() || mItems == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mItems = null;
	}
}
