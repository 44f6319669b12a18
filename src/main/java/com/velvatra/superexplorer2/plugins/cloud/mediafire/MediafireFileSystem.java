/*
 * Adapts a MediaFire account to the app's FileSystem abstraction by forwarding each operation to a
 * MediaFireAPI client built from the descriptor's username and password. openFileSystemImpl must
 * run before anything else, because it creates mClient and mRoot, which the other methods use.
 * Listing, mkdir, upload and copy turn the API's Folder and File models into SEFile entries
 * through the two fill overloads, which use folder keys or quick keys as ids. Items are addressed
 * at the API by identity and parent id, never by path. Download links found by readImpl are cached
 * in the SEFile's extras under DL_LINK.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.MediaFireAPI;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.File;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.Folder;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.UserInfo;
import com.velvatra.superexplorer2.util.ResUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediafireFileSystem extends FileSystem {

  /**
   * Extras key for a file's download link, so later reads of the same SEFile object, for example
   * at another offset, reuse the link instead of asking the API again.
   */
  public static final String DL_LINK = "dl_link";

  /**
   * Null until openFileSystemImpl runs, so every other operation needs the file system to be
   * opened first.
   */
  private MediaFireAPI mClient;

  /**
   * Built on open; getRoots returns it as the only root.
   */
  private SEFile mRoot;

  public MediafireFileSystem(FileSystemDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  protected SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
    FileSystemDescriptor cfg = getDescriptor();

    mClient = new MediaFireAPI(cfg.getUsername(), cfg.getPassword());

    mRoot = SEFile.root(LocationType.NETWORK).setDisplayName(ResUtils.getString(R.string.my_files));
    return mRoot;
  }

  @Override
  protected void closeImpl() {

  }

  @Override
  public List<SEFile> getRoots() {
    return Arrays.asList(mRoot);
  }

  /**
   * Makes two API calls keyed by the parent's identity, adding folders first and then files, so
   * folders always come before files in the result. A null filter accepts every entry.
   */
  @Override
  protected List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException {
    try {
      List<SEFile> files = new ArrayList<>();

      // The identity addresses the parent at the API, while the path is used only to build each
      // child's path.
      String parent = file.getIdentity();
      String path = file.getPath();

      for (Folder folder : mClient.listFolders(parent).getFolders()) {
        SEFile entry = new SEFile().setParentId(parent);
        fill(entry, folder, path);
        if (filter == null || filter.accept(entry)) {
          files.add(entry);
        }
      }

      for (File fe : mClient.listFiles(parent).getFiles()) {
        SEFile entry = new SEFile().setParentId(parent);
        fill(entry, fe, path);
        if (filter == null || filter.accept(entry)) {
          files.add(entry);
        }
      }

      return files;
    } catch (HttpException e) {
      throw ExceptionUtils.wrap(e);
    }
  }

  /**
   * Folders get their folder key as id and their creation time as timestamp, but no size.
   */
  static void fill(SEFile file, Folder folder, String path) {
    file.setId(folder.getFolderkey())
        .setParentAndName(path, folder.getName())
        .setTimestamp(folder.getCreated())
        .setLocationType(LocationType.NETWORK)
        .setType(Type.DIRECTORY);
  }

  /**
   * Files get their quick key as id, with size and creation time from the API model.
   */
  static void fill(SEFile file, com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.File f, String path) {
    file.setId(f.getQuickkey())
        .setParentAndName(path, f.getFilename())
        .setSize(f.getSize())
        .setTimestamp(f.getCreated())
        .setLocationType(LocationType.NETWORK)
        .setType(Type.FILE);
  }

  @Override
  public boolean isStreamSkippingSupported() {
    return true;
  }

  @Override
  protected InputStream readImpl(SEFile file, long offset) throws SEException {
    try {
      // A link cached on this SEFile instance is reused; otherwise one is fetched and stored, so a
      // fresh SEFile for the same item fetches a link again.
      String downloadLink = file.getExtra(DL_LINK, null);
      if (downloadLink == null) {
        downloadLink = mClient.getDownloadLink(file.getIdentity());
        file.putExtra(DL_LINK, downloadLink);
      }

      // The offset is passed to the client's download call, not skipped here.
      return mClient.download(downloadLink, offset);
    } catch (HttpException e) {
      throw ExceptionUtils.wrap(e);
    }
  }

  @Override
  public InputStream readThumbnail(SEFile file) throws SEException {
    // The thumbnail is the full content stream from offset zero.
    return read(file);
  }

  @Override
  public ResultsChunk search(Criteria searchCriteria, ResultsChunk startWith) throws SEException {
    return null;
  }

  @Override
  public boolean owns(SEFile file) {
    return false;
  }

  @Override
  public LocationType getLocationType() {
    return LocationType.NETWORK;
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  @Override
  public void unlock(String passphrase) throws SEException {

  }

  @Override
  public boolean isCacheEnabled() {
    return true;
  }

  @Override
  protected boolean writeImpl(SEInputStream stream, SEFile file, boolean overwrite) throws SEException {
    try {
      // A null id means a new upload; with overwrite, the existing item's identity is sent so the
      // upload targets that item.
      String id = null;
      if (overwrite) {
        id = file.getIdentity();
      }

      File info = mClient.upload(stream, file.getParentId(), file.getName(), id);

      // Refreshes the SEFile from the returned metadata, so it carries the new quick key, size and
      // timestamp.
      fill(file, info, file.getParentPath());

      return true;
    } catch (HttpException e) {
      // The operation's boolean result on HTTP failure is whatever checkForConflict decides.
      return HttpException.checkForConflict(e);
    }
  }

  @Override
  protected boolean mkdirImpl(SEFile file) throws SEException {
    try {
      Folder info = mClient.mkdir(file.getParentId(), file.getName());
      fill(file, info, file.getParentPath());

      return true;
    } catch (HttpException e) {
      return HttpException.checkForConflict(e);
    }
  }

  @Override
  protected boolean mkfileImpl(SEFile file) throws SEException {
    throw SEException.notSupported();
  }

  @Override
  protected boolean copyImpl(SEFile source, SEFile target, boolean overwrite) throws SEException {
    try {
      // Only the source identity and the target's parent id are sent, and the target is then
      // filled from the returned metadata, including the name the API reports.
      File info = mClient.copyFile(source.getIdentity(), target.getParentId());
      fill(target, info, target.getParentPath());
      return true;
    } catch (HttpException e) {
      return HttpException.checkForConflict(e);
    }
  }

  @Override
  protected boolean moveImpl(SEFile source, SEFile target, boolean overwrite) throws SEException {
    try {
      if (source.isDirectory()) {
        mClient.moveFolder(source.getIdentity(), target.getParentId());
      } else {
        mClient.moveFile(source.getIdentity(), target.getParentId());
      }

      // The id is set after the attributes are copied, so the target ends up addressing the same
      // server item as the source.
      target.copyAttributesFrom(source)
          .setId(source.getIdentity());

      return true;
    } catch (HttpException e) {
      return HttpException.checkForConflict(e);
    }
  }

  @Override
  protected boolean renameImpl(SEFile source, SEFile target) throws SEException {
    try {
      if (source.isDirectory()) {
        // The target's name is the only part of the target used; the item stays where it is, under
        // the same identity.
        mClient.renameFolder(source.getIdentity(), target.getName());
      } else {
        mClient.renameFile(source.getIdentity(), target.getName());
      }

      target.copyAttributesFrom(source)
          .setId(source.getIdentity());

      return true;
    } catch (HttpException e) {
      return HttpException.checkForConflict(e);
    }
  }

  @Override
  protected void deleteImpl(SEFile file) throws SEException {
    try {
      // The directory flag picks the folder or the file endpoint; the item is addressed only by
      // identity.
      if (file.isDirectory()) {
        mClient.deleteFolder(file.getIdentity());
      } else {
        mClient.deleteFile(file.getIdentity());
      }
    } catch (HttpException e) {
      throw ExceptionUtils.wrap(e);
    }
  }

  @Override
  protected SEFile getFileInstanceImpl(String path, SEFile parent) throws SEException {
    // Only the path sets the instance; the parent argument is not used.
    return new SEFile().setPathAndName(path);
  }

  @Override
  public void onIterrupt() {

  }

  @Override
  public boolean isFeatureSupported(int feature) {
    // Feature id 5 is reported as unsupported, and every other id returns true.
    if (feature == 5) {
      return false;
    }

    return true;
  }

  @Override
  protected Quota getQuotaImpl(String path) throws SEException {
    try {
      UserInfo userInfo = mClient.getUser();
      // Quota comes from the account-wide storage limit and used size, so the path argument has no
      // effect.
      return new Quota(userInfo.getStorageLimit(), userInfo.getUsedStorageSize());
    } catch (Exception e) {
      // Any exception, not just HTTP failures, is wrapped as an SEException.
      throw SEException.wrap(e);
    }
  }

  @Override
  public List<FileMetadata> extractMetadata(SEFile file) {
    return null;
  }
}
