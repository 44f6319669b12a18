package com.velvatra.superexplorer2.files.stats.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * A page of the properties activity. The page content (a list, or a scroll view) starts below the
 * parallax header and reports its scrolling to the {@link ScrollTabHolder}, so the header follows
 * the page on screen.
 */
public abstract class PropertiesFragment extends ScrollTabHolderFragment {

	/**
	 * The list of the page (android:id/list, or R.id.list), when it has one.
	 */
	protected ListView listView;

	/**
	 * The scroll view of a page without a list.
	 */
	protected ScrollView scrollView;

	/**
	 * The scroll listener registered for {@link #scrollView}, removed with the view.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

	/**
	 * Called once the file system of the shown file is open.
	 */
	public abstract void onFileSystemReady(SEFile file, FileSystem fs);

	/**
	 * The visitor this page needs filled by the tree walk; null when the page needs no walk.
	 */
	public abstract WalkerVisitor getWalkerWatcher();

	/**
	 * The walk has ended; called on the UI thread.
	 */
	public abstract void onWalkerFinished(FileTreeWalker walker);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.parallax_header_height);

		listView = findList(view);
		if (listView != null) {
			// a transparent spacer as tall as the header
			View spacer = new View(getActivity());
			spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
			listView.addHeaderView(spacer, null, false);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (scrollTabHolder != null) {
						scrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getPosition());
					}
				}
			});
		} else {
			scrollView = findScrollView(view);
			if (scrollView != null) {
				scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + headerHeight,
						scrollView.getPaddingRight(), scrollView.getPaddingBottom());
				scrollView.setClipToPadding(false);
				final ScrollView sv = scrollView;
				scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
					private int lastX, lastY;

					@Override
					public void onScrollChanged() {
						int x = sv.getScrollX();
						int y = sv.getScrollY();
						if (scrollTabHolder != null && (x != lastX || y != lastY)) {
							scrollTabHolder.onScroll(sv, x, y, lastX, lastY, getPosition());
						}
						lastX = x;
						lastY = y;
					}
				};
				sv.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (scrollView != null && scrollChangedListener != null) {
			ViewTreeObserver observer = scrollView.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.removeOnScrollChangedListener(scrollChangedListener);
			}
		}
		scrollChangedListener = null;
		super.onDestroyView();
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		View list = view.findViewById(android.R.id.list);
		if (list == null) {
			list = view.findViewById(R.id.list);
		}
		return list instanceof ListView ? (ListView) list : null;
	}

	private static ScrollView findScrollView(View view) {
		if (view instanceof ScrollView) {
			return (ScrollView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ScrollView found = findScrollView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Aligns this page with the header: scrollHeight is the visible height of the header,
	 * headerCollapsed whether it is fully collapsed.
	 */
	@Override
	public void adjustScroll(int scrollHeight, boolean headerCollapsed) {
		if (listView != null) {
			// a page already scrolled past the spacer stays where it is
			if ((scrollHeight == 0 || headerCollapsed) && listView.getFirstVisiblePosition() >= 1) {
				return;
			}
			listView.setSelectionFromTop(1, scrollHeight);
		} else if (scrollView != null) {
			int headerHeight = getResources().getDimensionPixelSize(R.dimen.parallax_header_height);
			int target = headerHeight - scrollHeight;
			if (headerCollapsed && scrollView.getScrollY() >= target) {
				return;
			}
			scrollView.scrollTo(0, target);
		}
	}

	/**
	 * Pads the bottom of the page so that even short content can scroll far enough to collapse
	 * the header.
	 *
	 * @param post whether to wait for the next layout pass first (after new content was set)
	 */
	public void refreshScrollViewPadding(boolean post) {
		final View target = listView != null ? listView : scrollView;
		if (target == null) {
			return;
		}
		if (post) {
			target.post(new Runnable() {
				@Override
				public void run() {
					refreshScrollViewPadding(false);
				}
			});
			return;
		}

		int contentHeight = listView != null ? getListContentHeight() : getScrollContentHeight();
		int needed = target.getHeight() + getCollapseDistance() - contentHeight;
		target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(),
				Math.max(0, needed));
		if (target instanceof ViewGroup) {
			((ViewGroup) target).setClipToPadding(false);
		}
	}

	/**
	 * How far the header moves up before it is collapsed.
	 */
	private int getCollapseDistance() {
		Activity activity = getActivity();
		int minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.parallax_min_header_height);
		int actionBarHeight = activity instanceof ScrollViewPagerActivity
				? ((ScrollViewPagerActivity) activity).getActionBarHeight() : 0;
		return Math.abs(minHeaderHeight - actionBarHeight);
	}

	private int getListContentHeight() {
		int count = listView.getCount();
		int childCount = listView.getChildCount();
		if (count == 0 || childCount == 0) {
			return 0;
		}
		View first = listView.getChildAt(0);
		View last = listView.getChildAt(childCount - 1);
		if (listView.getFirstVisiblePosition() == 0 && listView.getLastVisiblePosition() >= count - 1) {
			return last.getBottom() - first.getTop() + listView.getPaddingTop();
		}
		// not all rows are laid out: estimate from the rows on screen
		return (last.getBottom() - first.getTop()) / childCount * count + listView.getPaddingTop();
	}

	private int getScrollContentHeight() {
		if (scrollView.getChildCount() == 0) {
			return scrollView.getPaddingTop();
		}
		return scrollView.getChildAt(0).getHeight() + scrollView.getPaddingTop();
	}
}
