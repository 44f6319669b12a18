/*
 * Exposes FTP connections to the plugin framework. It builds an FTPFileSystem from a saved
 * descriptor, supplies FTPWizard to create or edit descriptors, and renders each descriptor as a
 * URL-like label that names its connection type. Icons come from app resources, chosen by menu
 * variant.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.Utils;

public class FTPInterface extends NetworkStoragePlugin
{
   public FTPInterface(Plugin plugin, Identifier identifier)
   {
      super(plugin, identifier);
   }


   @Override
   public FileSystem createFileSystem(FileSystemDescriptor fsd)
   {
      return new FTPFileSystem(fsd);
   }


   @Override
   public String getDescription(FileSystemDescriptor fd)
   {
      StringBuilder sb = new StringBuilder("ftp://");
      if (!fd.isAnonymous())
         sb.append(fd.getUsername()).append('@');
      sb.append(fd.getServer());
      String path = fd.getPath();
      if (!Utils.isStringEmpty(path))
      {
         // A slash is inserted only when the path lacks one, so pub and /pub both show as /pub.
         if (path.charAt(0) != '/')
            sb.append('/');
         sb.append(path);
      }
      // The type name is looked up by the stored connection-type ordinal, which must be within the
      // FTPType range.
      sb.append(" (").append(FTPFileSystem.FTPType.values()[fd.getConnectionType()]).append(")");

      return sb.toString();
   }


   @Override
   public ListItemDecorator getListItemDecorator()
   {
      return null;
   }


   @Override
   public WizardInterface getWizardInterface()
   {
      return new FTPWizard();
   }


   @Override
   public CharSequence getLabel()
   {
      return "FTP";
   }


   @Override
   public Drawable getIcon(FileSystemDescriptor fd, MenuInterface.Variant variant)
   {
      Drawable icon;
      Resources res = SEResources.get();
      // The light variant gets the grey icon, and every other variant gets the white one.
      if (variant == MenuInterface.Variant.LIGHT)
      {
         icon = res.getDrawable(R.drawable.cloud_ftp_grey);
      }
      else
      {
         icon = res.getDrawable(R.drawable.cloud_ftp_white);
      }

      return icon;
   }
}
