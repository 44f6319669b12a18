package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin.FileOpenCallback;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Plugin open callback that forwards the file and its file system to the open manager. It uses the
 * prompting variant only when prompt was set.
 */
class Panel$13
  implements BrowserPlugin.FileOpenCallback
{
  final Panel panel;
  final boolean prompt;

  Panel$13(Panel paramPanel, boolean paramBoolean)
  {
    this.panel = paramPanel;
    this.prompt = paramBoolean;
  }

  @Override
  public void onOpen(SEFile paramSEFile, FileSystem paramFileSystem)
  {
    if (this.prompt)
    {
      this.panel.openManager.openWithPrompt(paramSEFile, paramFileSystem, null);
      return;
    }
    this.panel.openManager.open(paramSEFile, paramFileSystem, null);
  }
}
