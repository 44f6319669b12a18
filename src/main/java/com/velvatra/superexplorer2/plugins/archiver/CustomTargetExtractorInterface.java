/*
 * Adds a menu entry that extracts archives into a directory the user picks. process shows a
 * DirPicker and returns at once. Only when the picker calls back with a directory does it pass the
 * original selection, the file system and that directory to ArchiverPlugin.extract. The matcher,
 * label and icon tie the entry to archive files.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.files.DirPicker;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;

class CustomTargetExtractorInterface extends FileToolPlugin {

  final ArchiverPlugin archiver;
  /**
   * Built on FileTypeHelper.archiveP. accept admits only entries for which isFile is true and
   * whose location type is not LOCAL, which is the opposite location test from ExtractorInterface.
   */
  ObjectMatcher<SEFile> mExtractMatcher = new FileMatcher(FileTypeHelper.archiveP) {
    @Override
    protected boolean accept(SEFile file) {
      return file.getLocationType() != SEFile.LocationType.LOCAL && file.isFile();
    }
  };

  public CustomTargetExtractorInterface(ArchiverPlugin plugin, Plugin mPlugin, Identifier identifier) {
    super(mPlugin, identifier);
    archiver = plugin;

  }

  @Override
  public void process(Context context, final Collection<SEFile> files, final FileSystem fs) throws SEException {
    DirPicker picker = new DirPicker();

    picker.setCallback(new AsyncReturn<SEFile>() {

      @Override
      public void onReturn(SEFile sd) {
        archiver.extract(files, fs, sd);
      }
    });
    // The cast needs context to be an Activity. If the picker never calls back, nothing is
    // extracted.
    picker.show(((Activity) context).getFragmentManager(), "picker");

  }

  @Override
  public FileToolMenuInterface getMenuInterface() {
    return new FileToolMenuInterface() {

      @Override
      public Drawable getIcon(MenuInterface.Variant variant) {
        return archiver.getApplicationResources().getDrawable(variant == MenuInterface.Variant.DARK ? R.drawable.ic_extract_grey
                : R.drawable.ic_extract_grey);
      }

      @Override
      public CharSequence getLabel() {
        return ResUtils.getString(R.string.extract_to);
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
