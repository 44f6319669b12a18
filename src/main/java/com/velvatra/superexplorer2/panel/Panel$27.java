package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;

/**
 * Applies a loaded directory. It saves the directory per panel when required, swaps the adapter
 * items, then posts the view updates to the handler.
 */
class Panel$27
  implements Runnable
{
  final Panel panel;
  final Explorer.DirectoryInfo info;

  Panel$27(Panel paramPanel, Explorer.DirectoryInfo paramDirectoryInfo)
  {
    this.panel = paramPanel;
    this.info = paramDirectoryInfo;
  }

  @Override
  public void run()
  {
    SELog.v();
    if (this.panel.shouldSaveCurrentDirectory())
    {
      FileSystemDescriptor localFileSystemDescriptor = this.panel.getExplorer().getFileSystemDescriptor();
      // Writes three keys per panel index. For example, panel 1 writes saved_dir_filesystem_1,
      // saved_dir_id_1 and saved_dir_path_1.
      Preferences.put(String.format("saved_dir_filesystem_%d", new Object[] { Integer.valueOf(this.panel.panelIndex) }), localFileSystemDescriptor.getId(), false);
      Preferences.put(String.format("saved_dir_id_%d", new Object[] { Integer.valueOf(this.panel.panelIndex) }), localFileSystemDescriptor.getPluginIdentifier().encode(), false);
      Preferences.put(String.format("saved_dir_path_%d", new Object[] { Integer.valueOf(this.panel.panelIndex) }), this.info.directory.getPath(), false);
    }
    this.panel.sectionedAdapter.setItems(this.info.files);
    this.panel.handler.post(new Panel$27$1(this));
  }

  /**
   * Breadcrumb and status update first, then the filter, history and display. Search mode takes
   * precedence over the FAB, and the FAB shows only when no contextual overlay is open.
   */
  public void onPostExecute()
  {
    SELog.v();
    this.panel.breadcrumb.updatePathView(this.panel.explorer);
    this.panel.updateStatus(this.info);
    this.panel.listFilter.onBrowseToDir(this.info.directory);
    this.panel.restoreHistoryState();
    this.panel.displayController.revert();
    if (this.panel.searchController.isSearchEnabled())
      this.panel.searchController.onDirectoryChanged(this.info);
    else if (this.panel.contextualOverlay == null)
      this.panel.showFab();
    // Dirty listings leave the empty view as it is.
    if (!this.info.dirty)
      this.panel.showEmptyView(this.info.isEmpty());
  }
}
