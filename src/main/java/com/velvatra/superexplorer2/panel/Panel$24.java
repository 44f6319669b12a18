package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;

class Panel$24
  implements AsyncReturn<Clipboard>
{
  final Panel panel;
  final SEFile destDir;

  Panel$24(Panel paramPanel, SEFile paramSEFile)
  {
    this.panel = paramPanel;
    this.destDir = paramSEFile;
  }

  @Override
  public void onReturn(Clipboard paramClipboard)
  {
    // Pastes the returned clipboard into destDir, with this panel's current file system as the
    // destination.
    OperationHelper.pasteFromClipboard(paramClipboard, this.panel.explorer.getFileSystem(), this.destDir);
  }
}
