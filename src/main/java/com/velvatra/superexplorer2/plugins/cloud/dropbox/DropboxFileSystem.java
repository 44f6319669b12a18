/*
 * Adapts the app's FileSystem contract to the Dropbox core API client. openFileSystemImpl builds
 * an authenticated session from the descriptor's password and creates the DropboxAPI that every
 * later operation uses, so it must run before any other call. Listing, lookup, search and each
 * mutating call turn the returned Entry into an SEFile through fill, with the Dropbox path used as
 * both id and path. Failures are mapped to SEException by handleException, while write-style
 * operations report a 409 conflict as a false return through handleOrThrowException.
 */
package com.velvatra.superexplorer2.plugins.cloud.dropbox;

import ch.boye.httpclientandroidlib.client.HttpClient;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.panel.search.PlainQueryCompiler;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxFileSystem extends FileSystem {

  /**
   * Synthetic root with id "/", created in openFileSystemImpl and returned as the only element by
   * getRoots; it stays null until the file system is opened.
   */
  private SEFile mRoot;
  /**
   * Client shared by every operation below; it is assigned only in openFileSystemImpl.
   */
  private DropboxAPI mDBApi;

  public DropboxFileSystem(FileSystemDescriptor d) {
    super(d);
  }

  @Override
  protected SEFile openFileSystemImpl(OpenCallback c) throws SEException {
    AppKeyPair appKeys = new AppKeyPair(DropboxPlugin.APP_KEY, DropboxPlugin.APP_SECRET);
    // The session combines the app key pair with the descriptor's password string and overrides
    // createClient, so its requests use the client returned by createHttpClient.
    AndroidAuthSession session = new AndroidAuthSession(appKeys,
        getDescriptor().getPassword()) {
      @Override
      protected HttpClient createClient() {
        return createHttpClient();
      }
    };
    mDBApi = new DropboxAPI<>(session);

    mRoot = SEFile.root(LocationType.NETWORK).setId("/").setDisplayName(
        ResUtils.getString(R.string.my_dropbox));

    return mRoot;
  }

  /**
   * Called by the session's createClient override whenever it needs an HTTP client; returns
   * whatever HttpClientHolder holds.
   */
  final HttpClient createHttpClient() {
    return HttpClientHolder.getClient();
  }

  @Override
  protected void closeImpl() {
  }

  @Override
  public List<SEFile> getRoots() {
    return Arrays.asList(mRoot);
  }

  @Override
  protected List<SEFile> listImpl(SEFile seFile, FileFilter filter) throws SEException {
    try {
      // list is true so the entry's contents hold the directory's children; each child is
      // converted and then filtered.
      Entry param = mDBApi.metadata(seFile.getPath(), 0, null, true, null);
      List<SEFile> files = new ArrayList<>();
      for (Entry e : param.contents) {
        SEFile f = new SEFile();
        fill(f, e);

        // The filter runs after fill, so it can test name, type, size and timestamp; a null filter
        // keeps every child.
        if (filter == null || filter.accept(f)) {
          files.add(f);
        }
      }

      return files;
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  /**
   * Mutates f in place from the server entry: path becomes both id and path, parentPath becomes
   * the parent id, and isDir chooses DIRECTORY or FILE. Write, copy and move calls use it to
   * refresh the caller's SEFile with what the server returned.
   */
  static void fill(SEFile f, Entry e) {
    f.setName(e.fileName()).setId(e.path).setParentId(e.parentPath()).setPath(e.path).setSize(
        e.bytes).setType(e.isDir ? Type.DIRECTORY : Type.FILE).setLocationType(
        LocationType.NETWORK);

    // Entries without a modified date keep whatever timestamp f already had.
    if (e.modified != null) {
      f.setTimestamp(RESTUtility.parseDate(e.modified).getTime());
    }
  }

  @Override
  protected InputStream readImpl(SEFile seFile, long offset) throws SEException {
    try {
      // The offset is passed to the server as the start position, which is what lets
      // isStreamSkippingSupported report true.
      return mDBApi.getFileStream(seFile.getPath(), null, offset);
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  @Override
  public InputStream readThumbnail(SEFile seFile) throws SEException {
    try {
      return mDBApi.getThumbnailStream(seFile.getPath(), ThumbSize.BESTFIT_480x320,
          ThumbFormat.JPEG);
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  @Override
  protected boolean writeImpl(SEInputStream in, SEFile seFile, boolean overwrite)
      throws SEException {
    try {
      // in.length() supplies the upload size; overwrite selects the overwriting request, otherwise
      // the plain put request is used, and the returned entry refreshes seFile.
      Entry e = overwrite ? mDBApi.putFileOverwriteRequest(seFile.getPath(), in, in.length(), null)
          .upload() : mDBApi.putFileRequest(seFile.getPath(), in, in.length(), null, null).upload();
      fill(seFile, e);

      return true;
    } catch (DropboxException e) {
      // A 409 conflict yields false instead of an exception; any other failure is thrown as a
      // mapped SEException.
      return handleOrThrowException(e);
    }
  }

  @Override
  protected boolean mkdirImpl(SEFile seFile) throws SEException {
    try {
      Entry e = mDBApi.createFolder(seFile.getPath());
      fill(seFile, e);

      return true;
    } catch (DropboxException e) {
      return handleOrThrowException(e);
    }
  }

  @Override
  protected boolean mkfileImpl(SEFile seFile) throws SEException {
    try {
      // A new empty file is made by uploading an empty stream with length 0.
      Entry e = mDBApi.putFile(seFile.getPath(), SEInputStreamWrapper.emptyStream(), 0, null, null);
      fill(seFile, e);

      return true;
    } catch (DropboxException e) {
      return handleOrThrowException(e);
    }
  }

  @Override
  protected boolean copyImpl(SEFile source, SEFile dest, boolean overwrite) throws SEException {
    try {
      Entry e = mDBApi.copy(source.getPath(), dest.getPath());
      fill(dest, e);

      return true;
    } catch (DropboxException e) {
      return handleOrThrowException(e);
    }
  }

  @Override
  protected boolean moveImpl(SEFile source, SEFile dest, boolean overwrite) throws SEException {
    try {
      Entry e = mDBApi.move(source.getPath(), dest.getPath());
      fill(dest, e);

      return true;
    } catch (DropboxException e) {
      return handleOrThrowException(e);
    }
  }

  @Override
  protected boolean renameImpl(SEFile source, SEFile dest) throws SEException {
    try {
      // Rename uses the same server move call as moveImpl, with the result filling dest.
      Entry e = mDBApi.move(source.getPath(), dest.getPath());
      fill(dest, e);

      return true;
    } catch (DropboxException e) {
      return handleOrThrowException(e);
    }
  }

  @Override
  protected void deleteImpl(SEFile seFile) throws SEException {
    try {
      mDBApi.delete(seFile.getPath());
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  @Override
  protected SEFile getFileInstanceImpl(String s, SEFile seFile) throws SEException {
    SEFile f;

    try {
      // fileLimit 1 and list false ask only for the entry itself, not its children.
      Entry e = mDBApi.metadata(s, 1, null, false, null);

      // A deleted entry is treated as absent: a bare SEFile is built from the path with its parent
      // id, instead of filling from server data.
      if (e.isDeleted) {
        f = SEFile.fromPath(s).setParentId(Utils.getParentPath(s));
      } else {
        f = new SEFile();
        fill(f, e);
      }
    } catch (DropboxServerException e) {
      if (e.error == 404) {
        f = SEFile.fromPath(s).setParentId(Utils.getParentPath(s));
      } else {
        // Other server errors are wrapped directly rather than mapped by HTTP code.
        throw SEException.wrap(e);
      }
    } catch (DropboxException e) {
      throw handleException(e);
    }

    return f;
  }

  @Override
  public void onIterrupt() {
  }

  @Override
  public boolean owns(SEFile seFile) {
    return false;
  }

  @Override
  protected Quota getQuotaImpl(String s) throws SEException {
    try {
      Account a = mDBApi.accountInfo();
      // Used space is the sum of normal and shared usage, e.g. 500 normal plus 100 shared gives
      // 600 against the total quota.
      return new Quota(a.quota, a.quotaNormal + a.quotaShared);
    } catch (DropboxException e) {
      throw handleException(e);
    }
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
  public void unlock(String p) throws SEException {
  }

  @Override
  public boolean isCacheEnabled() {
    return true;
  }

  @Override
  public List<FileMetadata> extractMetadata(SEFile file) {
    return null;
  }

  @Override
  public boolean isStreamSkippingSupported() {
    return true;
  }

  @Override
  public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
    PlainQueryCompiler compiler = new PlainQueryCompiler();
    // The search criteria's query is compiled into a plain text query for the server.
    StringBuilder sb = new StringBuilder(compiler.compile(criteria.getQuery()));

    try {
      // Searches the whole account from "/" with file limit 0 and deleted files excluded.
      List<Entry> result = mDBApi.search("/", sb.toString(), 0, false);

      for (Entry e : result) {
        SEFile f = new SEFile();
        fill(f, e);

        // Server hits are rechecked locally so the other criteria conditions also apply.
        if (criteria.matches(f)) {
          chunk.results.add(f);
        }
      }

      // All hits arrive in one call, so the chunk never reports further pages.
      chunk.hasMore = false;

      return chunk;
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  @Override
  public boolean isFeatureSupported(int flag) {
    return true;
  }

  @Override
  public String getPublicUrl(SEFile file) throws SEException {
    try {
      // Creates a share link on the server and returns its URL.
      return mDBApi.share(file.getPath()).url;
    } catch (DropboxException e) {
      throw handleException(e);
    }
  }

  /**
   * Returns false only for a server 409 conflict; every other case throws, so callers never see
   * true from here.
   */
  static boolean handleOrThrowException(DropboxException e) throws SEException {
    if (e instanceof DropboxServerException && ((DropboxServerException) e).error == 409) {
      return false;
    } else {
      throw handleException(e);
    }
  }

  /**
   * Server errors are checked first and mapped by HTTP code; file size, parse, IO and unlinked
   * failures map to their own SEException kinds, with IO tagged as NETWORK, and anything else
   * becomes an unknown error.
   */
  static SEException handleException(DropboxException e) {
    return e instanceof DropboxServerException ? ExceptionUtils.forHttpCode(
        ((DropboxServerException) e).error, e) : e instanceof DropboxFileSizeException ? SEException
        .fileSizeError(e) : e instanceof DropboxParseException ? SEException.invalidServerResponse(
        e) : e instanceof DropboxIOException ? SEException.ioError(e, LocationType.NETWORK)
        : e instanceof DropboxUnlinkedException ? SEException.authError(e) : SEException.unknownError(
            e);
  }
}
