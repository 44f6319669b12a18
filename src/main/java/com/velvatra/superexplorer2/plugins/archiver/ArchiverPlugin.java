/*
 * Registers the archiving plugin and maps each requested interface index to one of three file-tool
 * classes, which call back into extract or compress here. extract queues one extract operation per
 * selected file. compress shows the naming dialog, and only once that dialog returns properties
 * does it queue a single archive operation and leave selection mode.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;

public class ArchiverPlugin extends LocalPlugin {

  @Override
  protected String getPluginName() {
    return "Archiver";
  }

  @Override
  public PluginInterface getInterface(Identifier identifier) {
    FileToolPlugin plugin = null;
    // 1 extracts in place, 2 asks for a target directory, any other index archives
    switch (identifier.getInterfaceIndex()) {
      default:
        plugin = new ArchiverInterface(this, this, identifier);
        break;
      case 1:
        plugin = new ExtractorInterface(this, this, identifier);
        break;
      case 2:
        plugin = new CustomTargetExtractorInterface(this, this, identifier);
        break;
    }

    // Every index reaches one of the three cases, so the returned plugin is never null.
    return plugin;
  }

  @Override
  public int getTypes() {
    return 16;
  }

  @Override
  public int getInterfaceCount(int type) {
    // The count is 3 for any type, matching indices 0 to 2 in getInterface, where index 0 falls to
    // the default case and yields ArchiverInterface.
    return 3;
  }

  final void extract(Collection<SEFile> files, FileSystem fs, SEFile sd) {
    for (SEFile file : files) {
      // Each file gets its own operation with the same target sd, which ExtractorInterface passes
      // as null. An empty collection queues nothing.
      OperationHelper.execute(new ExtractOperation(file, fs, sd, null));
    }
  }

  final void compress(final Context context, final Collection<SEFile> files) {
    ArchiveDialog archiveDialog = new ArchiveDialog();

    Bundle arguments = new Bundle();
    // The dialog receives, under the key input, a name derived from the whole selection by
    // Utils.getCommonName.
    arguments.putString("input", Utils.getCommonName(files));
    archiveDialog.setArguments(arguments);
    archiveDialog.setCallback(new AsyncReturn<ArchiveProperties>() {
      @Override
      public void onReturn(ArchiveProperties properties) {
        // The destination is the parent path of the first file in iteration order. The collection
        // must not be empty here, or next() throws NoSuchElementException.
        properties.directory = files.iterator().next().getParentPath();
        OperationHelper.execute(new ArchiveOperation(files, properties));
        ((SolidExplorer) context).panel().disableSelectionMode();
      }
    });
    // context must be an Activity for this cast, and the callback above also casts it to
    // SolidExplorer.
    archiveDialog.show(((Activity) context).getFragmentManager(), "archive");
  }

}
