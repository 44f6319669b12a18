/*
 * Registers MediaFire as a plugin whose interface requests each return a new MediaFireInterface
 * bound to the given identifier. That interface creates a MediafireFileSystem for a descriptor and
 * supplies its label, icons and login wizard.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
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
import com.velvatra.superexplorer2.common.wizard.ui.LoginFragment;

public class MediafirePlugin extends LocalPlugin {
  @Override
  protected String getPluginName() {
    return "MediaFire";
  }

  @Override
  public int getTypes() {
    // The type code is returned as a constant, and getInterfaceCount reports one interface for
    // every type.
    return 4;
  }

  @Override
  public int getInterfaceCount(int type) {
    return 1;
  }

  @Override
  public PluginInterface getInterface(Identifier clsId) {
    // A new interface object is made on every call, and clsId is passed through without being
    // checked.
    return new MediaFireInterface(this, clsId);
  }

  /**
   * Links the plugin to MediafireFileSystem; a null description and list decorator are returned as
   * they are.
   */
  public static class MediaFireInterface extends CloudStoragePlugin {
    public MediaFireInterface(Plugin plugin, Identifier clsId) {
      super(plugin, clsId);
    }

    @Override
    public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
      return new MediafireFileSystem(descriptor);
    }

    @Override
    public CharSequence getLabel() {
      return "MediaFire";
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor descriptor, Variant variant) {
      Resources res = SEResources.get();
      // The LIGHT variant gets the grey icon, and any other variant gets the white one.
      if (variant == Variant.LIGHT) {
        return res.getDrawable(R.drawable.cloud_mediafire_grey);
      } else {
        return res.getDrawable(R.drawable.cloud_mediafire_white);
      }
    }

    @Override
    public String getDescription(FileSystemDescriptor cfg) {
      return null;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
      return null;
    }

    @Override
    public WizardInterface getWizardInterface() {
      // An anonymous OAuth2Wizard whose only override sends the wizard to LoginFragment.
      return new OAuth2Wizard() {
        @Override
        public Class<?> getFragmentClass() {
          return LoginFragment.class;
        }
      };
    }
  }
}
