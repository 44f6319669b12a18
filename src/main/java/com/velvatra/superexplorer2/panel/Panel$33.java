package com.velvatra.superexplorer2.panel;

class Panel$33
  implements Runnable
{
  final Panel panel;

  Panel$33(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void run()
  {
    // Stops forcing the fast-scroll thumb so that it can hide again.
    this.panel.listView.setFastScrollAlwaysVisible(false);
  }
}
