/*
 * Adds the plain extract menu entry for local archive files. When the entry is chosen, process
 * forwards the selection and file system to ArchiverPlugin.extract with a null target and no
 * dialog in between, so one extract operation per file is queued immediately.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;

class ExtractorInterface extends FileToolPlugin {

  final ArchiverPlugin archiver;
  /**
   * Starts from FileTypeHelper.archiveP. accept requires a LOCAL location and isFile to be true,
   * so directories and non-local entries are refused by this check.
   */
  ObjectMatcher<SEFile> mExtractMatcher = new FileMatcher(FileTypeHelper.archiveP) {
    @Override
    protected boolean accept(SEFile file) {
      return file.getLocationType() == SEFile.LocationType.LOCAL && file.isFile();
    }
  };

  public ExtractorInterface(ArchiverPlugin plugin, Plugin mPlugin, Identifier identifier) {
    super(mPlugin, identifier);
    archiver = plugin;

  }

  @Override
  public void process(Context context, Collection<SEFile> files, FileSystem fs) throws SEException {
    // Unlike CustomTargetExtractorInterface, which passes the directory the user picked, this
    // passes a null target, and ExtractOperation receives it unchanged.
    archiver.extract(files, fs, null);
  }

  @Override
  public FileToolMenuInterface getMenuInterface() {
    // Each call builds a fresh menu object, but all of them return the same mExtractMatcher
    // instance.
    return new FileToolMenuInterface() {

      @Override
      public Drawable getIcon(MenuInterface.Variant variant) {
        return archiver.getApplicationResources().getDrawable(variant == MenuInterface.Variant.DARK ? R.drawable.ic_extract_grey
                : R.drawable.ic_extract_grey);
      }

      @Override
      public CharSequence getLabel() {
        return ResUtils.getString(R.string.extract);
      }

      @Override
      public long getId() {
        return 0;
      }

      @Override
      public ObjectMatcher<SEFile> getMatcher() {
        return mExtractMatcher;
      }
    };
  }
}
