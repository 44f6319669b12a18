package com.velvatra.superexplorer2.panel;

class Panel$3
  implements Runnable
{
  final Panel panel;

  Panel$3(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void run()
  {
    // Restores the FAB overlay. Unlike the other restore task, it has no hide branch.
    this.panel.fabOverlay.restore(false);
  }
}
