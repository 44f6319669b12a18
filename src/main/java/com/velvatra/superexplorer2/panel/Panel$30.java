package com.velvatra.superexplorer2.panel;

class Panel$30
  implements Runnable
{
  final Panel panel;

  Panel$30(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void run()
  {
    // Scrolls to the last item. This is skipped while no adapter is set.
    if (this.panel.sectionedAdapter != null)
      this.panel.listView.setSelection(this.panel.sectionedAdapter.getCount() - 1);
  }
}
