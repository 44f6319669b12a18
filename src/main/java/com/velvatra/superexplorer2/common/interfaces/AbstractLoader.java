package com.velvatra.superexplorer2.common.interfaces;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

/**
 * Loader that keeps its last result, delivers it again when restarted and hands results it no
 * longer needs to onReleaseResources.
 */
public abstract class AbstractLoader<T> extends AsyncTaskLoader<T> {

	/**
	 * Arguments the loader was created with (from LoaderManager.initLoader).
	 */
	protected final Bundle args;

	private T mData;

	public AbstractLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	/**
	 * Frees whatever the given result holds.
	 */
	protected abstract void onReleaseResources(T data);

	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			// a result arriving after reset is not needed
			if (data != null) {
				onReleaseResources(data);
			}
			return;
		}
		T oldData = mData;
		mData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		if (oldData != null && oldData != data) {
			onReleaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		if (data != null) {
			onReleaseResources(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mData != null) {
			onReleaseResources(mData);
			mData = null;
		}
	}
}
