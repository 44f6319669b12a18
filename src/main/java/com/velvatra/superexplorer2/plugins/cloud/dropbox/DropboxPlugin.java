/*
 * Registers Dropbox as a cloud storage plugin that reports one interface per type. Its
 * DropboxInterface supplies an OAuth2 wizard showing DropboxAuthFragment, creates a
 * DropboxFileSystem for each descriptor, and picks a grey or white icon by requested variant. The
 * static app key and secret are read by DropboxFileSystem when it opens its session.
 */
package com.velvatra.superexplorer2.plugins.cloud.dropbox;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.dropbox.client2.session.Session.AccessType;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.common.wizard.OAuth2Wizard;

public class DropboxPlugin extends LocalPlugin {

  /**
   * Read with APP_SECRET by DropboxFileSystem.openFileSystemImpl to build the session's
   * AppKeyPair.
   */
  public static final String APP_KEY;
  public static final String APP_SECRET;
  public final static AccessType ACCESS_TYPE;

  static {
    APP_KEY = "YOUR_DROPBOX_APP_KEY";
    APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    ACCESS_TYPE = AccessType.DROPBOX;
  }

  @Override
  protected String getPluginName() {
    return "Dropbox";
  }

  @Override
  public PluginInterface getInterface(Identifier id) {
    // A new interface object is built on each call, bound to this plugin and the given id.
    return new DropboxInterface(this, id);
  }

  @Override
  public int getTypes() {
    return 4;
  }

  @Override
  public int getInterfaceCount(int type) {
    // Reports one interface whatever type is asked for.
    return 1;
  }

  public static class DropboxInterface extends CloudStoragePlugin {

    public DropboxInterface(Plugin p, Identifier id) {
      super(p, id);
    }

    @Override
    public WizardInterface getWizardInterface() {
      // The anonymous wizard changes only the fragment class, so the OAuth2Wizard flow hosts
      // DropboxAuthFragment.
      return new OAuth2Wizard() {
        @Override
        public Class<?> getFragmentClass() {
          return DropboxAuthFragment.class;
        }
      };
    }

    @Override
    public FileSystem createFileSystem(FileSystemDescriptor d) {
      return new DropboxFileSystem(d);
    }

    @Override
    public CharSequence getLabel() {
      return "Dropbox";
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor d, MenuInterface.Variant requestedVariant) {
      Resources r = SEResources.get();

      // LIGHT gets the grey drawable; every other variant, null included, gets the white one.
      return (requestedVariant == MenuInterface.Variant.LIGHT) ? r.getDrawable(
          R.drawable.cloud_dropbox_grey) : r.getDrawable(R.drawable.cloud_dropbox_white);
    }

    @Override
    public String getDescription(FileSystemDescriptor d) {
      return null;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
      return null;
    }
  }
}
