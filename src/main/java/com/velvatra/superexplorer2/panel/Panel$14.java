package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

class Panel$14
  implements Runnable
{
  final Panel panel;
  final BrowserPlugin plugin;
  final SEFile file;

  Panel$14(Panel paramPanel, BrowserPlugin paramBrowserPlugin, SEFile paramSEFile)
  {
    this.panel = paramPanel;
    this.plugin = paramBrowserPlugin;
    this.file = paramSEFile;
  }

  @Override
  public void run()
  {
    // Builds a new explorer from the plugin's descriptor for this file and passes along the
    // current file system. The explorer is opened before it is inserted into the panel.
    FileSystemDescriptor localFileSystemDescriptor = BrowserPlugin.buildDescriptor(this.plugin, this.file);
    Explorer localExplorer = new Explorer(this.plugin, this.panel.explorer.getFileSystem(), localFileSystemDescriptor);
    localExplorer.open(this.panel, null);
    this.panel.insert(localExplorer);
  }
}
