package com.velvatra.superexplorer2.panel;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.SelectionData.PaintMode;
import com.velvatra.superexplorer2.common.clipboard.CopyOrCutDialog;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.drag.DragShadowBuilder;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag callbacks for this panel. Checked items are painted cleared while dragging and painted as
 * an overlay again when the drag ends.
 */
class Panel$35
  implements DragController.Listener
{
  final Panel panel;

  Panel$35(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  @Override
  public void onDragEnd()
  {
    this.panel.sectionedAdapter.setCheckedItemPaintMode(SelectionData.PaintMode.OVERLAY);
  }

  @Override
  public DragShadowBuilder onDragStart(View paramView)
  {
    DragShadowBuilder localDragShadowBuilder = this.panel.createDragShadowBuilder(paramView);
    this.panel.sectionedAdapter.setCheckedItemPaintMode(SelectionData.PaintMode.CLEAR);
    return localDragShadowBuilder;
  }

  @Override
  public void onItemDrop(DragController.DropData paramDropData)
  {
    int i = 0;
    // A drop that performed no action does nothing.
    if (paramDropData.actionPerformed())
    {
      SEFile localSEFile = paramDropData.getTarget();
      // A missing or deleted target falls back to the current directory. If neither exists, the
      // drop is ignored.
      if (((localSEFile == null) || (!localSEFile.exists())) && (this.panel.explorer.getCurrentDirectory() != null))
        localSEFile = this.panel.explorer.getCurrentDirectory().directory;
      if (localSEFile != null)
      {
        Panel sourcePanel = paramDropData.sourcePanel;
        if (sourcePanel == null)
        {
          // Drop from outside the app: collect the dragged files from the clip data
          DragEvent localDragEvent = paramDropData.event;
          if (localDragEvent.getClipData() != null)
          {
            List<SEFile> localArrayList = new ArrayList<>();
            // Clip items whose URI cannot be turned into a file are logged and skipped. The rest
            // are still pasted.
            for (; i < localDragEvent.getClipData().getItemCount(); i++)
            {
              ClipData.Item localItem = localDragEvent.getClipData().getItemAt(i);
              try
              {
                localArrayList.add(Utils.getFileFromUri(localItem.getUri()));
              }
              catch (SEException localSEException)
              {
                SELog.w(localSEException);
              }
            }
            // Files from outside the app are always copied. The source file system is the panel's
            // own when it is local, otherwise the registered local storage.
            OperationHelper.paste(localArrayList,
                this.panel.explorer.getFileSystem().getLocationType() == SEFile.LocationType.LOCAL
                ? this.panel.explorer.getFileSystem()
                : this.panel.fileSystemRegistry.find(LocalStorage.LOCAL_DESCRIPTOR).getFileSystem(),
                this.panel.explorer.getFileSystem(), localSEFile, true);
          }
        }
        else
        {
          Clipboard localClipboard = Clipboard.getInstance(sourcePanel.getIndex());
          // With an empty clipboard the user chooses copy or move. Otherwise the clipboard content
          // is pasted, whatever was dragged.
          if (localClipboard.isEmpty())
          {
            CopyOrCutDialog localCopyOrCutDialog = new CopyOrCutDialog();
            localCopyOrCutDialog.setExplorer(this.panel.explorer);
            localCopyOrCutDialog.setAsyncReturn(new Panel$35$1(this, sourcePanel, localSEFile));
            localCopyOrCutDialog.show(this.panel.activity.getFragmentManager(), "copyOrCut");
          }
          else
          {
            OperationHelper.pasteFromClipboard(localClipboard, this.panel.explorer.getFileSystem(), localSEFile);
            sourcePanel.enableSelectionMode(false);
            SEApp.sendBehaviorEvent("Drag and drop", "With clipboard");
          }
        }
      }
    }
  }
}
