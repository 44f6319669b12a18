/*
 * Supplies the menu entry and the action for packing the selected files into an archive. The
 * entry's matcher admits local files. When the entry runs, process hands the selection straight to
 * the owning ArchiverPlugin's compress, which opens the archive dialog, so this class does no
 * archiving itself.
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
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;
import java.util.regex.Pattern;

class ArchiverInterface extends FileToolPlugin {

  final ArchiverPlugin archiver;
  /**
   * The pattern .* matches every name, and accept passes a file only when its location type is
   * LOCAL.
   */
  ObjectMatcher<SEFile> mArchiveMatcher = new FileMatcher(Pattern.compile(".*")) {
    @Override
    protected boolean accept(SEFile file) {
      return file.getLocationType() == SEFile.LocationType.LOCAL;
    }
  };

  /**
   * When getInterface builds this, plugin and mPlugin are the same ArchiverPlugin. The first is
   * stored as ArchiverPlugin so compress and getApplicationResources are reached without a cast.
   */
  public ArchiverInterface(ArchiverPlugin plugin, Plugin mPlugin, Identifier identifier) {
    super(mPlugin, identifier);
    archiver = plugin;

  }

  @Override
  public void process(Context context, Collection<SEFile> files, FileSystem fs) throws SEException {
    // Returns as soon as the dialog is shown, and the archive operation starts later from the
    // dialog callback.
    archiver.compress(context, files);
  }

  @Override
  public FileToolMenuInterface getMenuInterface() {
    // Each call builds a new menu object, but all of them return the single mArchiveMatcher field.
    return new FileToolMenuInterface() {

      @Override
      public Drawable getIcon(MenuInterface.Variant variant) {
        return archiver.getApplicationResources().getDrawable(variant == MenuInterface.Variant.LIGHT ? R.drawable.ic_archive_grey
                : R.drawable.ic_archive_grey);
      }

      @Override
      public CharSequence getLabel() {
        return ResUtils.getString(R.string.add_to_archive);
      }

      @Override
      public long getId() {
        return 0;
      }

      @Override
      public ObjectMatcher<SEFile> getMatcher() {
        return mArchiveMatcher;
      }
    };
  }

}
