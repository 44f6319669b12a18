package com.velvatra.superexplorer2.panel;

import android.widget.AbsListView;

class Panel$32
  implements AbsListView.OnScrollListener
{
  final Panel panel;

  Panel$32(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  @Override
  public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt)
  {
    paramAbsListView.isFastScrollAlwaysVisible();
    // States 1 and 2 are touch scrolling and flinging. Any user scroll cancels a pending scroll to
    // a new item.
    switch (paramInt)
    {
    case 1:
    case 2:
      this.panel.handler.removeCallbacks(this.panel.scrollToNewItemTask);
      break;
    default:
      break;
    }
  }
}
