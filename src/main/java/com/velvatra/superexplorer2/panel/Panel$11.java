package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.filesystem.SEFile;

class Panel$11
  implements Runnable
{
  final Panel panel;
  final SEFile file;

  Panel$11(Panel paramPanel, SEFile paramSEFile)
  {
    this.panel = paramPanel;
    this.file = paramSEFile;
  }

  @Override
  public void run()
  {
    // A plugin that can open the file takes precedence. Otherwise the open manager opens it
    // without a prompt.
    if (!this.panel.tryOpenWithPlugin(this.file, false))
      this.panel.openManager.open(this.file, this.panel.explorer.getFileSystem(), null);
  }
}
