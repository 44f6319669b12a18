/*
 * Connects to plain FTP, implicit FTPS or explicit FTPS servers through Commons VFS, on top of
 * AbstractFTPFileSystem. onOpen copies the descriptor's connection mode and type ordinals into
 * mFTPMode and mFTPType. getManager and getOptions read those fields to pick the provider and the
 * option builder, so until onOpen runs, a null type falls into the FTPS branches. When an open
 * fails on the SSL protection level, tryRetryOpen lowers mProtectionLevel and reopens, and
 * getOptions applies the lower level on the next attempt. The start directory is the descriptor's
 * path, else the server's login directory found over a separate connection, else the root.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Reflection;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpClient;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystem;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;

/**
 * FTP file system implementation
 */
public class FTPFileSystem extends AbstractFTPFileSystem
{
   /**
    * onOpen picks a constant by the ordinal stored in the descriptor, so reordering these
    * constants changes which mode a saved connection uses.
    */
   public enum FTPMode
   {
      PASSIVE, ACTIVE;
   }


   /**
    * onOpen, FTPInterface and FTPWizard all index values() by the descriptor's connection type, so
    * the order FTP, FTPS, FTPES must match the wizard's choice positions 0, 1 and 2.
    */
   public enum FTPType
   {
      /**
       * Implicit FTPS has its own port 990, while explicit FTPES starts as plain FTP on 21 and
       * then upgrades the connection.
       */
      FTP(21), FTPS(990), FTPES(21);

      private int port;

      FTPType(int port)
      {
         this.port = port;
      }


      public int port()
      {
         return port;
      }
   }


   private FTPMode mFTPMode;
   private FTPType mFTPType;
   /**
    * Sent to FTPS servers. It starts at P and tryRetryOpen lowers it; once it is null, no further
    * retry is made and getOptions leaves the option unset.
    */
   private FtpsDataChannelProtectionLevel mProtectionLevel = FtpsDataChannelProtectionLevel.P;


   public FTPFileSystem(FileSystemDescriptor descriptor)
   {
      super(descriptor);
   }


   @Override
   protected DefaultFileSystemManager getManager() throws FileSystemException
   {
      DefaultFileSystemManager mgr = new DefaultFileSystemManager();
      // The provider is registered under the ftp scheme for every type, so the FTPS provider also
      // serves ftp URLs.
      mgr.addProvider("ftp", mFTPType == FTPType.FTP ? new FtpFileProvider() : new FtpsFileProvider());
      mgr.init();
      return mgr;
   }


   @Override
   protected FileSystemOptions getOptions() throws FileSystemException
   {
      FileSystemDescriptor fd = getDescriptor();
      // Anonymous logins use a fixed anonymous user name and password instead of the descriptor's
      // credentials.
      StaticUserAuthenticator auth = fd.isAnonymous() ? new StaticUserAuthenticator(null, "anonymous",
            "anonymous@app.example") : new StaticUserAuthenticator(null, fd.getUsername(), fd.getPassword());
      String encoding = fd.getCharset();
      // Without a configured charset, the control connection, which carries file names, falls back
      // to UTF-8.
      if (encoding == null)
         encoding = "UTF-8";

      FileSystemOptions opts = new FileSystemOptions();
      if (mFTPType == FTPType.FTP)
      {
         FtpFileSystemConfigBuilder cfg = FtpFileSystemConfigBuilder.getInstance();
         cfg.setPassiveMode(opts, mFTPMode == FTPMode.PASSIVE);
         cfg.setControlEncoding(opts, encoding);
         // With this flag off, paths resolve from the server root. getHomeDir turns it on only for
         // its own lookup.
         cfg.setUserDirIsRoot(opts, false);
         // The timeout is in milliseconds, so 10000 allows ten seconds to connect.
         cfg.setConnectTimeout(opts, 10000);
      }
      else
      {
         FtpsFileSystemConfigBuilder cfg = FtpsFileSystemConfigBuilder.getInstance();
         cfg.setPassiveMode(opts, mFTPMode == FTPMode.PASSIVE);
         cfg.setControlEncoding(opts, encoding);
         cfg.setConnectTimeout(opts, 10000);
         // Type FTPS maps to implicit TLS from the first byte, and FTPES maps to explicit TLS
         // negotiated after connecting.
         cfg.setFtpsMode(opts, mFTPType == FTPType.FTPS ? FtpsMode.IMPLICIT : FtpsMode.EXPLICIT);
         try
         {
            // The FTPSTrustManager constructor throws if the default trust algorithm or key store
            // is unavailable; that failure is reported as a VFS exception.
            cfg.setTrustManager(opts, new FTPSTrustManager());
         } catch (Exception ex)
         {
            throw new FileSystemException("Unable to create trust manager");
         }
         if (mProtectionLevel != null)
            cfg.setDataChannelProtectionLevel(opts, mProtectionLevel);
         cfg.setUserDirIsRoot(opts, false);
      }
      DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);

      return opts;
   }


   @Override
   protected String buildUrl(String relativePath) throws URISyntaxException
   {
      return mServerUri.toString() + relativePath;
   }


   @Override
   protected void checkForLink(SEFile dst, FileObject vfsFile)
   {
      // Reflection reaches the Commons Net listing entry kept in a private field of the VFS file
      // object; a null result leaves dst unchanged.
      FTPFile info = (FTPFile) Reflection.getField(vfsFile, "fileInfo");
      if (info != null && info.isSymbolicLink())
      {
         dst.setLinkedPath(info.getLink());
      }
   }


   /**
    * The server's login directory, or null. VFS moves its connections to "/" unless the user
    * directory is the root, so a connection with the user directory as root is asked for it.
    */
   private String getHomeDir()
   {
      try
      {
         // It starts from the normal options and flips only the user-dir-is-root flag, so
         // credentials, encoding and TLS settings match the main connection.
         FileSystemOptions options = getOptions();
         if (mFTPType == FTPType.FTP)
            FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, true);
         else
            FtpsFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, true);
         // Different options make VFS resolve a separate file system, whose connection stays in
         // the login directory.
         FtpFileSystem homeFs = (FtpFileSystem) mManager.resolveFile(mServerUri.toString(), options).getFileSystem();
         FtpClient client = homeFs.getClient();
         try
         {
            // The Commons Net client sits in a private field of the VFS client wrapper; sending
            // PWD on it reports the login directory.
            FTPClient ftpClient = (FTPClient) Reflection.getField(client, "ftpClient");
            return ftpClient != null ? ftpClient.printWorkingDirectory() : null;
         } finally
         {
            // The client is handed back to its file system even when PWD throws.
            homeFs.putClient(client);
         }
      } catch (Exception e)
      {
         // Any failure is logged and treated as "no home directory", so getStartDir falls back to
         // the root.
         SELog.w(e);
         return null;
      }
   }

   @Override
   protected String getStartDir(FileObject vfsSession)
   {
      String startPath;
      FileSystemDescriptor fd = getDescriptor();
      // An empty configured path means starting in the login directory that PWD reports, or at /
      // when that lookup fails.
      if (Utils.isStringEmpty(fd.getPath()))
      {
         startPath = getHomeDir();
         if (startPath == null)
            startPath = "/";
      } else
         startPath = fd.getPath();

      return startPath;
   }


   @Override
   protected void onOpen(FileSystemDescriptor fsd, OpenCallback callback)
   {
      // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException here.
      mFTPMode = FTPMode.values()[fsd.getConnectionMode()];
      mFTPType = FTPType.values()[fsd.getConnectionType()];
   }


   @Override
   protected SEFile tryRetryOpen(FileSystemException e, OpenCallback callback) throws SEException
   {
      //Try to lower the protection level and reopen
      Throwable ex = e.getCause();
      // Only failures that isSSLProtectionLevelException accepts are retried, and only while a
      // level remains to try; everything else goes through handleException.
      if (!isSSLProtectionLevelException(ex) || mProtectionLevel == null)
         throw handleException(e);

      // The nested cause's message may name the level the server accepts. Each retry lowers the
      // level until it becomes null, which ends retries on the next failure.
      mProtectionLevel = lowerProtectionLevel(ex.getCause().getMessage());

      // It reopens with the same callback, and getOptions picks up the new mProtectionLevel.
      return openFileSystemImpl(callback);
   }


   /**
    * Returns the level named in the server message if there is one, otherwise one step down the
    * chain P, E, S, C, and null after C because C has no case.
    */
   private FtpsDataChannelProtectionLevel lowerProtectionLevel(String supported)
   {
      FtpsDataChannelProtectionLevel newProtectionLevel = null;
      if (supported != null)
      {
         //Try to get the protection level from the character after '[' in the exception message
         int idx = supported.indexOf('[');
         // Takes the single letter after the first '[': a message ending in "[C]" yields C. A '['
         // at index 0 is ignored, and a letter that is not a level makes valueOf throw
         // IllegalArgumentException.
         if (idx > 0)
            return FtpsDataChannelProtectionLevel.valueOf(String.valueOf(supported.charAt(idx + 1)));
      }

      switch (mProtectionLevel)
      {
         case P:
            newProtectionLevel = FtpsDataChannelProtectionLevel.E;
            break;
         case E:
            newProtectionLevel = FtpsDataChannelProtectionLevel.S;
            break;
         case S:
            newProtectionLevel = FtpsDataChannelProtectionLevel.C;
            break;
      }
      return newProtectionLevel;
   }


   @Override
   public List<FileMetadata> extractMetadata(SEFile file)
   {
      // FTP files have no extractable metadata, and callers get null rather than an empty list.
      return null;
   }
}
