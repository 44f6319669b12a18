package com.velvatra.superexplorer2.panel;

import android.widget.AbsListView;

import com.velvatra.superexplorer2.common.gui.HorizontalPager.PagerListenerAdapter;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

/**
 * Runs animated thumbnails only while the list and the pager are idle.
 */
class Panel$ThumbnailAnimationHandler extends HorizontalPager.PagerListenerAdapter
	implements AbsListView.OnScrollListener
{

	private void setThumbsRunning(boolean flag)
	{
		ThumbnailManager.getInstance().setAnimatedThumbnailsRunning(flag);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 0 is SCROLL_STATE_IDLE; any scrolling or flinging stops animated thumbnails.
		setThumbsRunning(scrollState == 0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onStateChanged(int state)
	{
		// Pager state 0 turns animation on, others off; list and pager share one flag, so the last
		// event decides.
		setThumbsRunning(state == 0);
	}
}
