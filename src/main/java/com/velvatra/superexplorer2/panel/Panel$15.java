package com.velvatra.superexplorer2.panel;

import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;

class Panel$15
  implements AdapterView.OnItemLongClickListener
{
  final Panel panel;

  Panel$15(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // Converts the list position to an adapter position by removing the header rows.
    int i = paramInt - ((SolidListView)paramAdapterView).getHeaderViewsCount();
    if (!this.panel.isSelectionModeEnabled())
      this.panel.enableSelectionMode(true);
    boolean bool = this.panel.actionBar.isClipboardModeEnabled();
    // In clipboard mode a long press only turns on selection mode, with no check and no drag. An
    // item that is already checked is not toggled off.
    if (!bool)
    {
      if (!this.panel.sectionedAdapter.isItemChecked(i))
        this.panel.onItemLongCheck(i);
      this.panel.dragController.listenForDrag(paramView);
    }
    // Returning true consumes the long press, so no normal click follows it.
    return true;
  }
}
