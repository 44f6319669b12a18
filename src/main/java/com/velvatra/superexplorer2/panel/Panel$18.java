package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.interfaces.SolidListView.OnCheckListener;
import com.velvatra.superexplorer2.util.Goat;

class Panel$18
  implements SolidListView.OnCheckListener
{
  final Panel panel;

  Panel$18(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onChecked(int paramInt)
  {
    // Check toggles are ignored in clipboard mode. The list position includes headers, so it is
    // shifted before the toggle.
    if (!this.panel.actionBar.isClipboardModeEnabled())
    {
      Goat.meeee();
      int i = paramInt - this.panel.listView.getHeaderViewsCount();
      this.panel.setItemChecked(i, !this.panel.sectionedAdapter.isItemChecked(i));
    }
  }
}
