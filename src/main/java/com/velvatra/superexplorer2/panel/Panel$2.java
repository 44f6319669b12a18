package com.velvatra.superexplorer2.panel;

import android.view.View;

class Panel$2
  implements View.OnClickListener
{
  final Panel panel;

  Panel$2(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onClick(View paramView)
  {
    // Unlike the menu-backed listener, this passes no menu item, only the view id.
    this.panel.onActionItemClick(null, paramView.getId());
  }
}
