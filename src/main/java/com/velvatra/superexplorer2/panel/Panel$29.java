package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.Clipboard.ContentListener;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;

class Panel$29
  implements Clipboard.ContentListener
{
  final Panel panel;

  Panel$29(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onContentSet(int paramInt1, int paramInt2, SelectionData<SEFile> paramSelectionData)
  {
    // A zero second argument takes the clearing path. The paste icon is removed once no clipboard
    // holds content, and this panel leaves clipboard mode only for its own clipboard.
    if (paramInt2 == 0)
    {
      if (Clipboard.getFilledClipboardsCount() == 0)
        this.panel.fabMenu.setCustomExpandDrawable(null);
      if ((paramInt1 == this.panel.panelIndex) && (this.panel.actionBar.isClipboardModeEnabled()))
      {
        this.panel.enableSelectionMode(false);
        // If the clipboard's file system differs from the current one, both action bars are
        // refreshed for the current explorer.
        if (this.panel.explorer.getFileSystem() != Clipboard.getInstance(paramInt1).fileSystem)
        {
          this.panel.actionBar.onExplorerChanged(this.panel.explorer);
          if (this.panel.bottomActionBar != null)
            this.panel.bottomActionBar.onExplorerChanged(this.panel.explorer);
        }
      }
      return;
    }
    // The paste icon appears when the first clipboard fills, but not while a contextual overlay is
    // open.
    if ((this.panel.contextualOverlay == null) && (Clipboard.getFilledClipboardsCount() == 1))
    {
      this.panel.fabMenu.setCustomExpandDrawable(SEResources.get().getDrawable(R.drawable.ic_content_paste_white).mutate());
      this.panel.showFab();
    }
    // Only the panel that owns the clipboard enters clipboard mode and shows its status.
    if (paramInt1 == this.panel.panelIndex)
    {
      this.panel.enableClipboardMode();
      this.panel.updateStatus(paramSelectionData);
    }
  }
}
