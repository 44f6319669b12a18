package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;

/**
 * Finishes a drag between panels once the copy-or-cut choice returns. action_copy copies and any
 * other id moves, then the source panel leaves selection mode.
 */
class Panel$35$1
  implements AsyncReturn<Integer>
{
  final Panel$35 dragListener;
  final Panel sourcePanel;
  final SEFile destinationFolder;

  Panel$35$1(Panel$35 paramDragListener, Panel paramPanel, SEFile paramSEFile)
  {
    this.dragListener = paramDragListener;
    this.sourcePanel = paramPanel;
    this.destinationFolder = paramSEFile;
  }

  @Override
  public void onReturn(Integer paramInteger)
  {
    boolean bool;
    if (paramInteger.intValue() == R.id.action_copy)
      bool = true;
    else
      bool = false;
    SEApp.sendBehaviorEvent("Drag and drop", bool ? "Copy" : "Move");
    // The source file system comes from the dragging panel and the destination file system from
    // the panel that received the drop.
    OperationHelper.paste(this.sourcePanel.getSelectedItems().snapshot(), this.sourcePanel.getExplorer().getFileSystem(), this.dragListener.panel.explorer.getFileSystem(), this.destinationFolder, bool);
    this.sourcePanel.enableSelectionMode(false);
  }
}
