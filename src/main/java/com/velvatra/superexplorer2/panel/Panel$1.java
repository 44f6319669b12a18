package com.velvatra.superexplorer2.panel;

import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.View;

class Panel$1
  implements View.OnClickListener
{
  final Panel panel;

  Panel$1(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onClick(View view)
  {
    // Wraps the clicked view's id in a temporary menu item so that toolbar buttons share the menu
    // click path.
    this.panel.onActionItemClick(new MenuBuilder(this.panel.activity).add(0, view.getId(), 0, ""), view.getId());
  }
}
