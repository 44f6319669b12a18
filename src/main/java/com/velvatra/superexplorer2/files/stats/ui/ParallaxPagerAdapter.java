/*
 * Feeds a ViewPager with PropertiesFragment pages through the framework FragmentManager.
 * instantiateItem and destroyItem only queue add, attach and detach steps on one shared
 * transaction, which finishUpdate commits and executes at once. A page is found again by a tag
 * built from the container id and its position. Attached pages sit in a position map exposed by
 * getFragments, and each one receives the current ScrollTabHolder when it is created or when the
 * holder changes. setPrimaryItem turns the menu and user-visible hint on for the shown page and
 * off for the previous one.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter of {@link PropertiesFragment} pages over the framework FragmentManager. Pages are
 * kept (detached, not removed) when they leave the screen; the live ones are available by
 * position through {@link #getFragments()}.
 */
public abstract class ParallaxPagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private FragmentTransaction currentTransaction;
	private Fragment currentPrimaryItem;
	/**
	 * Holds only attached pages: instantiateItem puts them in and destroyItem takes them out.
	 */
	private final SparseArray<PropertiesFragment> fragments = new SparseArray<>();
	private ScrollTabHolder scrollTabHolder;

	public ParallaxPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	protected abstract PropertiesFragment instantiateFragment(int position);

	/**
	 * The pages created so far, by position.
	 */
	public SparseArray<PropertiesFragment> getFragments() {
		return fragments;
	}

	/**
	 * Receives the scrolling of every page; given to pages as they are created.
	 */
	public void setTabHolderScrollingContent(ScrollTabHolder holder) {
		scrollTabHolder = holder;
		for (int i = 0; i < fragments.size(); i++) {
			fragments.valueAt(i).setScrollTabHolder(holder);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Opened lazily and shared by every call until finishUpdate commits it.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		String name = makeFragmentName(container.getId(), position);
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		// A page detached earlier is reattached rather than rebuilt, so it keeps its state.
		if (fragment != null) {
			currentTransaction.attach(fragment);
		} else {
			fragment = instantiateFragment(position);
			currentTransaction.add(container.getId(), fragment, name);
		}
		// New and reattached pages start hidden; setPrimaryItem reveals the one on screen.
		if (fragment != currentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}

		PropertiesFragment page = (PropertiesFragment) fragment;
		page.setScrollTabHolder(scrollTabHolder);
		fragments.put(position, page);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		// Detaching keeps the fragment in the manager under its tag, so instantiateItem can find
		// it again.
		currentTransaction.detach((Fragment) object);
		fragments.remove(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			// Allows state loss, so a page change after the activity has saved its state does not
			// throw; executePendingTransactions then makes the page views exist before the pager
			// calls isViewFromObject.
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private static String makeFragmentName(int viewId, int position) {
		// E.g. container id 7 and position 2 give "properties:7:2".
		return "properties:" + viewId + ":" + position;
	}
}
