package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.SolidAdapter.DataCheckListener;
import com.velvatra.superexplorer2.filesystem.SEFile;

class Panel$19
  implements SolidAdapter.DataCheckListener<SEFile>
{
  final Panel panel;

  Panel$19(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onDataCheckChanged(SelectionData<SEFile> paramSelectionData)
  {
    // An empty selection leaves selection mode and the first selection enters it. Later changes
    // made while contextual mode is on only refresh the status.
    if (paramSelectionData.size() == 0)
      this.panel.enableSelectionMode(false);
    else if (!this.panel.actionBar.isContextualModeEnabled())
      this.panel.enableSelectionMode(true);
    else
      this.panel.updateStatus(paramSelectionData);
  }
}
