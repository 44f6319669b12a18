/*
 * Registers one local plugin named FTP with two interfaces. Index 0 serves FTP, FTPS and FTPES
 * through FTPInterface, and SFTP is served through SFTPInterface.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.plugins.network.ftp.sftp.SFTPInterface;

public class FTPPlugin extends LocalPlugin
{
   @Override
   public PluginInterface getInterface(Identifier identifier)
   {
      // Any index other than 0, not only 1, yields the SFTP interface.
      return identifier.getInterfaceIndex() == 0 ? new FTPInterface(this, identifier) : new SFTPInterface(this, identifier);
   }


   @Override
   public int getTypes()
   {
      return 2;
   }


   @Override
   public int getInterfaceCount(int type)
   {
      // Two interfaces are reported whatever the type argument is.
      return 2;
   }


   @Override
   protected String getPluginName()
   {
      return "FTP";
   }
}
