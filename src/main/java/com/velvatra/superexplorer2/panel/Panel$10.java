package com.velvatra.superexplorer2.panel;

import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;

class Panel$10
  implements AdapterView.OnItemClickListener
{
  final Panel panel;

  Panel$10(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // Adapter positions do not count list headers, so the header count is subtracted before the
    // item is looked up.
    paramInt -= ((SolidListView)paramAdapterView).getHeaderViewsCount();
    Object localObject = this.panel.sectionedAdapter.getItem(paramInt);
    if ((localObject instanceof SEFile))
    {
      // The panel callback gets the click first. The panel's own file click handling runs only
      // when the callback returns false.
      if (!this.panel.panelCallback.onFileClick(this.panel, (SEFile)localObject))
        this.panel.handleFileClick(paramInt);
      return;
    }
    SELog.e("Clicked item is not a file. This should never happen!");
  }
}
