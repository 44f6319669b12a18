/*
 * Base fragment for pager pages. It reads its page index from the arguments bundle in onCreate and
 * keeps the ScrollTabHolder it should notify. Both scroll callbacks are empty here, so subclasses
 * override the ones they need, and adjustScroll is left for subclasses to implement.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ScrollView;

public abstract class ScrollTabHolderFragment extends Fragment implements
		ScrollTabHolder {

	private int position;

	/**
	 * Builds the fragment through Fragment.instantiate with the position in its arguments. A
	 * fragment made any other way has no arguments, and getArguments() returns null in onCreate.
	 */
	public static ScrollTabHolderFragment newInstance(Context context,
			Class<? extends ScrollTabHolderFragment> fragmentType, int position) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		return (ScrollTabHolderFragment) ScrollTabHolderFragment.instantiate(
				context, fragmentType.getName(), bundle);
	}

	protected ScrollTabHolder scrollTabHolder;

	public int getPosition() {
		return position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, including recreation, because Android keeps the arguments bundle
		// across fragment recreation.
		position = getArguments().getInt("position");
	}

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		this.scrollTabHolder = scrollTabHolder;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {

	}

	@Override
	public void onScroll(ScrollView view, int x, int y, int oldX, int oldY,
			int pagePosition) {

	}

}
