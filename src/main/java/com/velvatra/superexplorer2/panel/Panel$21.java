package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;

class Panel$21
  implements AsyncReturn<Void>
{
  final Panel panel;

  Panel$21(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onReturn(Void paramVoid)
  {
    // Leaves selection mode once the asynchronous operation reports back.
    this.panel.enableSelectionMode(false);
  }
}
