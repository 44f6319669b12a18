package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

class Panel$23
  implements AsyncReturn<Integer>
{
  final Panel panel;
  final Explorer explorer;

  Panel$23(Panel paramPanel, Explorer paramExplorer)
  {
    this.panel = paramPanel;
    this.explorer = paramExplorer;
  }

  @Override
  public void onReturn(Integer paramInteger)
  {
    // Pastes a snapshot of this panel's checked items into the other explorer's current directory.
    // An id equal to action_copy copies and any other id moves. Selection mode ends afterwards.
    OperationHelper.paste(this.panel.sectionedAdapter.getCheckedItems().snapshot(), this.panel.explorer.getFileSystem(), this.explorer.getFileSystem(), this.explorer.getCurrentDirectory().directory, paramInteger.equals(R.id.action_copy));
    this.panel.enableSelectionMode(false);
  }
}
