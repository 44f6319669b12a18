/*
 * Base class for FTP file systems built on Commons VFS; subclasses supply the manager, options,
 * start directory, link detection and retry on open. openFileSystemImpl must run first, because it
 * sets mManager, mServerUri, mRootFile and mRoot, and every other operation resolves paths against
 * mRootFile. Most operations resolve the SEFile's path to a FileObject, run the VFS call, refresh
 * where the remote state changed, and copy metadata back into the SEFile through fill. VFS
 * failures are turned into SEException kinds by handleException, except in readImpl, which reports
 * a plain I/O error.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.stream.MediaStreamingService;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SeekableInputStream.Wrapper;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.util.RandomAccessMode;

public abstract class AbstractFTPFileSystem extends FileSystem {

    /**
     * Holds only the scheme, host and optional port with a trailing slash; the directory path is
     * kept in the descriptor instead.
     */
    protected URI mServerUri;
    DefaultFileSystemManager mManager;
    /**
     * The root that every SEFile path is resolved against.
     */
    protected FileObject mRootFile;
    /**
     * Root entry returned by getRoots; its id is the server URI string.
     */
    SEFile mRoot;

    public AbstractFTPFileSystem(FileSystemDescriptor fsd) {
        super(fsd);
    }

    @Override
    public SEFile openFileSystemImpl(OpenCallback cb) throws SEException {
        try {


            final FileSystemDescriptor fsd = getDescriptor();
            // Subclass hook that runs before the manager and options are obtained.
            onOpen(fsd, cb);

            mManager = getManager();
            FileSystemOptions options = getOptions();

            mServerUri = buildServerURI();
            mRoot = SEFile.root(LocationType.NETWORK).setId(mServerUri.toString());

            boolean userRootSet = false;
            try {
                // If resolving fails for any reason other than an SSL data-channel protection
                // error, and the descriptor has a path longer than one character, the resolve is
                // retried once with the user's directory treated as root. Otherwise the exception
                // reaches tryRetryOpen.
                mRootFile = mManager.resolveFile(mServerUri.toString(), options);
            } catch (FileSystemException fex) {
                String path = fsd.getPath();
                if (!isSSLProtectionLevelException(fex.getCause())) {
                    if (path != null && path.length() > 1) {
                        FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, true);
                        userRootSet = true;
                        mRootFile = mManager.resolveFile(mServerUri.toString(), options);
                    } else {
                        throw fex;
                    }
                } else {
                    throw fex;
                }
            }

            String startDir = getStartDir(mRootFile);
            // With the user directory as root, mRoot is always returned; otherwise a start
            // directory other than "/" is returned as a filled directory entry.
            if (!startDir.equals("/") && userRootSet == false) {
                SEFile dir = SEFile.fromPath(startDir).setLocationType(LocationType.NETWORK)
                        .setType(SEFile.Type.DIRECTORY);
                fill(dir, mRootFile.resolveFile(startDir));
                return dir;
            }
            return mRoot;
        } catch (FileSystemException e) {
            // Any VFS failure during open, including one from the retry above, is handed to the
            // subclass to retry or convert.
            return tryRetryOpen(e, cb);
        } catch (URISyntaxException e) {
            // A server string that cannot be parsed as a URI is reported as an unknown-host error.
            throw SEException.unknownHostError(e);
        }
    }

    private URI buildServerURI() throws URISyntaxException {
        final FileSystemDescriptor fsd = getDescriptor();
        StringBuilder urlBuilder = new StringBuilder();
        String server = fsd.getServer();
        if (!server.startsWith("ftp://") && !server.startsWith("ftps://")) {
            server = "ftp://" + server;
        }
        URI serverUri = new URI(server);
        String host = serverUri.getHost();
        int port = serverUri.getPort();
        if (port <= 0) {
            port = fsd.getPort();
        }
        String path = Utils.appendPathSegment(serverUri.getPath(), fsd.getPath());
        urlBuilder.append("ftp://").append(host);
        if (port != 21 && port != 0) {
            urlBuilder.append(":").append(port);
        }
        ensureEndsWithSlash(urlBuilder);
        if (!Utils.isStringEmpty(path)) {
            fsd.setPath(path);
        }
        return new URI(urlBuilder.toString());
    }

    /**
     * Expects a non-empty builder; an empty one makes charAt(-1) throw.
     */
    static void ensureEndsWithSlash(StringBuilder url) {
        if (url.charAt(url.length() - 1) != '/') {
            url.append("/");
        }
    }

    /**
     * True only when the message contains "data-channel.level" and the throwable's own cause is an
     * SSLException; a null throwable or a null message gives false.
     */
    static boolean isSSLProtectionLevelException(Throwable thx) {
        if (thx != null) {
            String msg = thx.getMessage();
            if (msg != null) {
                return msg.contains("data-channel.level") && thx.getCause() instanceof SSLException;
            }
        }
        return false;
    }

    /**
     * Copies type, path, hidden flag and public URI from the FileObject. Failures to read the
     * timestamp or size are only logged, so those fields keep whatever value they already had.
     * Size is read for files only.
     */
    private void fill(SEFile file, FileObject fo) throws FileSystemException {

        file.setLocationType(LocationType.NETWORK)
                .setType(fo.isFile() ? SEFile.Type.FILE : SEFile.Type.DIRECTORY)
                .setPathAndName(fo.getName().getPath())
                .setIsHidden(fo.isHidden())
                .setId(fo.getPublicURIString());
        checkForLink(file, fo);

        try {
            file.setTimestamp(fo.getContent().getLastModifiedTime());
        } catch (FileSystemException e) {
            SELog.d(e);
        }

        if (file.isFile()) {
            try {
                file.setSize(fo.getContent().getSize());
            } catch (FileSystemException e) {
                SELog.d(e);
            }
        }
    }

    @Override
    public void onIterrupt() {

    }

    @Override
    public void closeImpl() {
        // The manager is closed before the root file; any Throwable is logged, so closing never
        // throws, but a failure in the manager's close skips closing mRootFile.
        try {
            if (mManager != null) {
                mManager.close();
            }
            if (mRootFile != null) {
                mRootFile.close();
            }
        } catch (Throwable e) {
            SELog.e(e);
        }
    }

    @Override
    public List<SEFile> getRoots() {
        return Arrays.asList(mRoot);
    }

    @Override
    public List<SEFile> listImpl(SEFile file, FileFilter fileFilter) throws SEException {
        try {
            FileObject fo = mRootFile.resolveFile(file.getPath());
            FileObject[] list = fo.getChildren();
            List<SEFile> result = new ArrayList<SEFile>();
            String id = file.getIdentity();
            for (FileObject item : list) {
                // Each child's parent id is the identity of the listed directory; the filter runs
                // after fill, so it sees complete metadata, and a null filter accepts every child.
                SEFile next = new SEFile().setParentId(id);
                fill(next, item);
                if (fileFilter == null || fileFilter.accept(next)) {
                    result.add(next);
                }
            }
            return result;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    public InputStream readImpl(SEFile file, long startPos) throws SEException {
        try {
            FileObject fo = mRootFile.resolveFile(file.getPath());
            // The random-access content backs both the initial read and later seeks done through
            // the wrapper.
            final RandomAccessContent rac = fo.getContent().getRandomAccessContent(RandomAccessMode.READ);
            InputStream in;
            try {
                rac.seek(startPos);
                in = rac.getInputStream();
            } catch (IOException e) {
                // Closed before rethrowing so a failed seek does not leave the content open.
                rac.close();
                throw e;
            }
            return new Wrapper(file, null, in) {
                @Override
                protected void seekFile(long pos) throws IOException {
                    // Seeking replaces the wrapper's stream with a fresh stream from the same
                    // content at the new position.
                    rac.seek(pos);
                    mInputStream = rac.getInputStream();
                }
            };
        } catch (IOException e) {
            // FileSystemException is an IOException, so VFS failures here become a generic network
            // I/O error rather than going through handleException.
            throw SEException.ioError(e, LocationType.NETWORK);
        }
    }

    @Override
    public InputStream readThumbnail(SEFile file) throws SEException {
        // Thumbnails are the full file content read from the start.
        return read(file);
    }

    @Override
    protected boolean writeImpl(SEInputStream seis, SEFile destination, boolean doOverwrite) throws SEException {
        try {
            FileObject to = mRootFile.resolveFile(destination.getPath());
            OutputStream os = to.getContent().getOutputStream();
            copyStreamAndClose(seis, os);
            // Refreshing before fill makes the metadata reflect the upload rather than the cached
            // state.
            to.refresh();
            try {
                to.getContent().setLastModifiedTime(seis.getModificationDate());
            } catch (Exception ignored) {
                SELog.w(ignored);
            }
            fill(destination, to);
            // Overrides the server timestamp from fill with the source's date, so the entry shows
            // the source time even when the remote one was not set.
            destination.setTimestamp(seis.getModificationDate());
            return true;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    protected boolean mkdirImpl(SEFile newDir) throws SEException {
        try {
            FileObject fo = mRootFile.resolveFile(newDir.getPath());
            fo.createFolder();
            fo.refresh();
            fill(newDir, fo);
            return true;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    protected boolean mkfileImpl(SEFile newFile) throws SEException {
        try {
            FileObject fo = mRootFile.resolveFile(newFile.getPath());
            fo.createFile();
            fo.refresh();
            fill(newFile, fo);
            return true;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    protected boolean copyImpl(SEFile source, SEFile destination, boolean b) throws SEException {
        try {
            FileObject f1 = mRootFile.resolveFile(source.getPath());
            FileObject f2 = mRootFile.resolveFile(destination.getPath());
            // SELECT_SELF copies only the source object itself.
            f2.copyFrom(f1, Selectors.SELECT_SELF);
            f2.refresh();
            fill(destination, f2);
            return true;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    protected boolean moveImpl(SEFile source, SEFile destination, boolean b) throws SEException {
        try {
            // The streaming service is notified before the move is attempted, so it is told even
            // if the move then fails.
            MediaStreamingService.onFileDeleted(source);
            FileObject f1 = mRootFile.resolveFile(source.getPath());
            FileObject f2 = mRootFile.resolveFile(destination.getPath());
            f1.moveTo(f2);
            f2.refresh();
            fill(destination, f2);
            // Size and timestamp are taken from the source after fill, replacing the values the
            // server reported.
            destination.setSize(source.getSize())
                    .setTimestamp(source.getTimestamp());
            return true;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    protected boolean renameImpl(SEFile source, SEFile destination) throws SEException {
        try {
            FileObject f1 = mRootFile.resolveFile(source.getPath());
            FileObject f2 = mRootFile.resolveFile(destination.getPath());
            boolean renamed = false;
            // If VFS says the rename is not possible, the method returns false without throwing
            // and leaves destination untouched.
            if (f1.canRenameTo(f2)) {
                f1.moveTo(f2);
                f2.refresh();
                fill(destination, f2);
                destination.setSize(source.getSize())
                        .setTimestamp(source.getTimestamp());
                renamed = true;
            }

            return renamed;
        } catch (FileSystemException e) {
            throw handleException(e);
        }

    }

    @Override
    protected void deleteImpl(SEFile file) throws SEException {
        try {
            // As in moveImpl, the streaming service is notified before the remote delete.
            MediaStreamingService.onFileDeleted(file);
            FileObject fo = mRootFile.resolveFile(file.getPath());
            fo.delete();
        } catch (FileSystemException e) {
            throw handleException(e);
        }

    }

    @Override
    public SEFile getFileInstanceImpl(String path, SEFile parent) throws SEException {
        try {
            FileObject fo = mRootFile.resolveFile(path);
            SEFile result = new SEFile();
            // A path that does not exist yields an entry with only its path, name and parent id
            // set, which callers can use as a target to create.
            if (fo.exists()) {
                fill(result, fo);
                result.setId(fo.getPublicURIString());
            } else {
                result.setPathAndName(path);
            }
            // The parent id is the root's public URI joined with the parent path.
            result.setParentId(Utils.appendPathSegment(mRootFile.getPublicURIString(), Utils.getParentPath(path)));
            return result;
        } catch (FileSystemException e) {
            throw handleException(e);
        }
    }

    @Override
    public Quota getQuotaImpl(String s) throws SEException {
        // Quota is always reported as zero used and zero total.
        return new Quota(0L, 0L);
    }

    @Override
    public boolean isStreamSkippingSupported() {
        return true;
    }

    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk prev) throws SEException {
        //not supported
        return null;
    }

    @Override
    public boolean owns(SEFile f) {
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
    public void unlock(String s) throws SEException {

    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    @Override
    public boolean isFeatureSupported(int feature) {
        // Features 1 and 5 are reported as unsupported; every other feature number is reported as
        // supported.
        boolean supported;
        switch (feature) {
            case 5:
            case 1:
                supported = false;
                break;
            default:
                supported = true;

        }
        return supported;
    }


    /**
     * Called by openFileSystemImpl with any VFS failure during open; its result or exception
     * becomes the result of the open.
     */
    protected abstract SEFile tryRetryOpen(FileSystemException e, OpenCallback cb) throws SEException;

    protected abstract void checkForLink(SEFile file, FileObject fo);

    protected abstract String buildUrl(String path) throws URISyntaxException;

    /**
     * The result is compared with "/" in openFileSystemImpl, so it must not be null.
     */
    protected abstract String getStartDir(FileObject rootFO);

    protected abstract FileSystemOptions getOptions() throws FileSystemException;

    protected abstract DefaultFileSystemManager getManager() throws FileSystemException;

    protected abstract void onOpen(FileSystemDescriptor fsd, OpenCallback cb);

    /**
     * Maps an I/O failure to an SEException, always wrapping the original e. A FileSystemException
     * with a cause is unwrapped one level, and the checks run in order: connection refused,
     * unknown host, timeout or interruption, any message containing "auth" in any letter case,
     * closed connection, then nested FileSystemException details, then SSL. Anything else becomes
     * a generic network I/O error.
     */
    public static SEException handleException(IOException e) {
        Throwable thx;
        if (e instanceof FileSystemException && e.getCause() != null) {
            thx = e.getCause();
        } else {
            thx = e;
        }
        SEException result;
        if (thx instanceof ConnectException) {
            result = SEException.connectionRefusedError(e);
        } else if (thx instanceof UnknownHostException) {
            result = SEException.unknownHostError(e);
        } else if (thx instanceof InterruptedIOException) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so it has to be told
            // apart inside this branch.
            if (thx instanceof SocketTimeoutException) {
                result = SEException.networkTimeout(e);
            } else {
                result = SEException.interruptedIO(e);
            }
            //org.apache.commons.vfs2.FileSystemException: Could not login to FTP server because authentication failed.
        } else if (thx.getMessage() != null && thx.getMessage().toLowerCase().contains("auth")) {
            result = SEException.authError(e);
        } else if (thx instanceof FTPConnectionClosedException) {
            result = SEException.interruptedIO(e);

        } else {
            // This branch is reached when the unwrapped cause is itself a FileSystemException, or
            // when e had no cause. For example, a FileSystemException wrapping another whose
            // cause's message contains "530" becomes an auth error, and one containing "refused"
            // becomes connection refused.
            if (thx instanceof FileSystemException) {
                Throwable t = thx.getCause();
                if (t != null) {
                    String message = t.getMessage();
                    if (message != null) {
                        if (message.contains("530")) {
                            return SEException.authError(e);
                        } else if (message.contains("refused")) {
                            return SEException.connectionRefusedError(e);
                        }
                    }
                }
                // If no cause message matched, a VFS error code containing "login.error" is also
                // treated as an authentication failure.
                if (((FileSystemException) thx).getCode().contains("login.error")) {
                    return SEException.authError(e);
                }
            } else if (thx instanceof SSLException) {
                return SEException.sslError(e);
            }
            result = SEException.ioError(e, LocationType.NETWORK);
        }
        return result;
    }
}
