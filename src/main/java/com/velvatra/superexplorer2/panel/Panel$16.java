package com.velvatra.superexplorer2.panel;

import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.SolidListView.OnItemLongLongClickListener;

class Panel$16
  implements SolidListView.OnItemLongLongClickListener
{
  final Panel panel;

  Panel$16(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public boolean onItemLongLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // A press held past the long press starts the drag at once and records what triggered it.
    this.panel.dragController.startDrag(paramView);
    SEApp.sendBehaviorEvent("Drag and drop", "Long long click trigger");
    return false;
  }
}
