package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.ui.Breadcrumb.BreadcrumbListener;
import com.velvatra.superexplorer2.util.Goat;

class Panel$31
  implements Breadcrumb.BreadcrumbListener
{
  final Panel panel;

  Panel$31(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onPathClick(String paramString)
  {
    Goat.meeee();
    // A breadcrumb click goes through browseOrRefresh rather than a plain browse.
    this.panel.browseOrRefresh(paramString);
    SEApp.sendBehaviorEvent("Breadcrumb click", "");
  }

  @Override
  public void onRootSelect(SEFile paramSEFile)
  {
    Goat.meeee();
    // An expanded search is closed before the root changes. The logged event names the file system
    // class after the change.
    if (this.panel.actionBar.isSearchExpanded())
      this.panel.actionBar.enableSearch(false);
    this.panel.explorer.changeRoot(paramSEFile);
    SEApp.sendBehaviorEvent("Root change", this.panel.explorer.getFileSystem().getClass().getName());
  }
}
