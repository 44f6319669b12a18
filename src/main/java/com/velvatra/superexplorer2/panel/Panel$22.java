package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.SEFile;

class Panel$22
  implements AsyncReturn<String>
{
  final Panel panel;

  Panel$22(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onReturn(String paramString)
  {
    // Passes the returned string to openAs for the first checked item only, even when more items
    // are checked.
    this.panel.openManager.openAs((SEFile)this.panel.sectionedAdapter.getCheckedItems().first(), this.panel.explorer.getFileSystem(), null, paramString);
  }
}
