/*
 * Exposes a WebDAV server as a browsable file system through a Sardine client. openFileSystemImpl
 * must run first: it creates the client, builds the root URL through the overridable
 * buildServerUrl, and sets mRootUri, mHost and mRoot, which later calls read. Each file's id is
 * its full percent-encoded URL, made by buildFileUrl from the root URL and the file's path. The
 * list, read, write, copy, move, rename, delete and quota calls pass these URLs to Sardine.
 * IOExceptions go through handleException, or through handleOrThrow, which turns an HTTP 409 into
 * a false result.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import android.net.Uri;

import ch.boye.httpclientandroidlib.conn.HttpHostConnectException;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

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
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.github.sardine.DavQuota;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineRedirectStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

public class WebDavFileSystem extends FileSystem {

        /**
         * Created in openFileSystemImpl; every server request goes through it.
         */
        private Sardine mClient;
        private String mHost;
        private Uri mRootUri;
        /**
         * Its identity is the full root URL ending in a slash, the prefix of every file URL made
         * by buildFileUrl.
         */
        private SEFile mRoot;

        public WebDavFileSystem(FileSystemDescriptor fd) {
                super(fd);
        }

        @Override
        public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
                HttpClientBuilder clientBuilder = HttpClientHolder.createNew();
                // Sardine's redirect strategy is set on a fresh builder so that redirected WebDAV
                // requests are followed by the client.
                HttpClientBuilder builder = clientBuilder.setRedirectStrategy(new SardineRedirectStrategy());
                FileSystemDescriptor fd = getDescriptor();

                // An anonymous descriptor gets a client without credentials; otherwise its
                // username and password are passed to Sardine.
                if (fd.isAnonymous()) {
                        mClient = SardineFactory.begin(builder);
                } else {
                        mClient = SardineFactory.begin(builder, fd.getUsername(), fd.getPassword());
                }

                try {

                        // Subclasses override buildServerUrl, so the root URL's layout depends on
                        // the concrete server type.
                        StringBuilder string = buildServerUrl(fd);
                        SELog.i(string);

                        mRootUri = Uri.parse(string.toString());
                        // Scheme, host and port (if given), with no path. isSelf strips this
                        // prefix from directory URLs.
                        mHost = mRootUri.getScheme() + "://" + mRootUri.getHost()
                                + (mRootUri.getPort() > 0 ? ":" + mRootUri.getPort() : "");
                        // The root id is the whole root URL, so a child's URL is this id plus its
                        // encoded relative path.
                        mRoot = SEFile.root(LocationType.NETWORK).setId(mRootUri.toString()).setDisplayName(getRootName());


                        return mRoot;
                } catch (URISyntaxException e) {
                        // Only the base buildServerUrl throws this, when java.net.URI rejects the
                        // server text; it is reported as an unknown host.
                        throw SEException.unknownHostError(e);
                }
        }

        /**
         * The protocol that the descriptor's connection type names, for a server given without a
         * scheme.
         */
        protected static String descriptorProtocol(FileSystemDescriptor fd) {
                // Only the ordinal of HTTP, which is 0, selects "http"; every other connection
                // type value gives "https".
                return fd.getConnectionType() == WEBDAV_MODE.HTTP.ordinal() ? "http" : "https";
        }

        protected StringBuilder buildServerUrl(FileSystemDescriptor fd)
                throws URISyntaxException {
                StringBuilder result = new StringBuilder();
                URI uri = new URI(fd.getServer());
                if (uri.getScheme() != null && uri.getHost() == null) {
                        // Host name and port without a scheme, so the host was read as the scheme.
                        uri = new URI("//" + fd.getServer());
                }

                String scheme = uri.getScheme();
                String server;
                String protocol;
                String path;
                int port;

                if (scheme != null || uri.getHost() != null) {
                        protocol = scheme != null ? scheme : descriptorProtocol(fd);
                        server = uri.getHost();
                        port = uri.getPort();
                        // java.net.URI returns -1 when no port is written, so the descriptor port
                        // fills in.
                        if(port <= 0) {
                                port = fd.getPort();
                        }

                        path = Utils.appendPathSegment(uri.getPath(), fd.getPath());
                } else {
                        protocol = descriptorProtocol(fd);
                        server = fd.getServer();
                        port = fd.getPort();
                        path = fd.getPath();
                }

                result.append(protocol).append("://").append(server);

                if(!(port == 80 || port == 443 || port == 0)) {
                        result.append(":").append(port);
                }

                ensureEndsWithSlash(result);

                if (!Utils.isStringEmpty(path)) { // append path
                        // Uri.encode keeps "/" but percent-encodes spaces and other reserved
                        // characters, so "/My Docs" becomes "/My%20Docs".
                        String encodedPath = Uri.encode(path, "/");
                        if (encodedPath.charAt(0) == '/') {
                                result.append(encodedPath.substring(1));
                        } else {
                                result.append(encodedPath);
                        }
                }

                ensureEndsWithSlash(result);

                return result;
        }

        /**
         * The builder must not be empty, because charAt(length - 1) would throw; each caller has
         * already appended at least the protocol.
         */
        static void ensureEndsWithSlash(StringBuilder result) {
                if (result.charAt(result.length() - 1) != '/') { // ensure result ends with a slash
                        result.append("/");
                }
        }

        /**
         * The base class has no display name for the root; OwnCloudFileSystem supplies one.
         */
        protected String getRootName() {
                return null;
        }

        private String buildFileUrl(String path, boolean directory) {
                StringBuilder name = new StringBuilder(mRoot.getIdentity());
                String encodedPath = Uri.encode(path.substring(1), "/");
                name.append(encodedPath);

                if (!"/".equals(path) && directory) {
                        name.append("/");
                }

                return name.toString();
        }

        /**
         * An existing file keeps the URL it was given when listed or created; for a file that does
         * not exist yet, the URL is built from its path and kind.
         */
        private String getUrlForFile(SEFile target) {
                String urlPath;
                if (target.exists()) {
                        urlPath = target.getIdentity();
                } else {
                        urlPath = buildFileUrl(target.getPath(), target.isDirectory());
                }
                return urlPath;
        }

        @Override
        public void closeImpl() {

        }

        @Override
        public List<SEFile> getRoots() {
                return Arrays.asList(mRoot);
        }

        @Override
        public List<SEFile> listImpl(SEFile directory, FileFilter filter) throws SEException {
                try {
                        String directoryUrl = directory.getIdentity();
                        List<DavResource> resources = mClient.list(directoryUrl);

                        if (resources.size() > 0) {
                                // The directory URL is decoded because the href path read from
                                // each resource is decoded too, and the two are compared as text.
                                String directoryPath = Uri.decode(directoryUrl);
                                // sometimes sardine inserts parent directory itself in listing
                                for (int i = 0; i < resources.size(); i++) {
                                        String path = resources.get(i).getHref().getPath();
                                        boolean isSelf = isSelf(directoryPath, path);

                                        // Only the first match is removed, and the loop stops at
                                        // once because removing shifts later entries to lower
                                        // indices.
                                        if(isSelf) {
                                                SELog.d("Removed parent: ", resources.remove(i));
                                                break;
                                        }
                                }
                        }

                        List<SEFile> result = new ArrayList<>(resources.size());
                        String parentId = directory.getIdentity();
                        String parentPath = directory.getPath();

                        for(DavResource resource : resources) {
                                String name = resource.getName();
                                // Each child's id is set by fill from its path, so listed files
                                // get URLs in the same form that buildFileUrl makes elsewhere.
                                SEFile file = new SEFile().setParentId(parentId).setParentAndName(parentPath, name);
                                fill(file, resource);

                                // A null filter accepts every child.
                                if(filter == null || filter.accept(file)) {
                                        result.add(file);
                                }
                        }

                        return result;
                } catch (IOException e) {
                        throw handleException(e);
                }
        }

        private boolean isSelf(String directoryPath, String path) {
                return path.startsWith("http") ?
                        directoryPath.equals(path) :
                        directoryPath.substring(mHost.length()).equals(path);
        }

        private void fill(SEFile file, DavResource resource) {
                String path = file.getPath();
                // The id comes from the path and the resource's directory flag, so directory URLs
                // end with a slash.
                file.setId(buildFileUrl(path, resource.isDirectory()))
                        .setType(resource.isDirectory() ? Type.DIRECTORY : Type.FILE)
                        .setLocationType(LocationType.NETWORK);

                // Size is set only for files whose content length the server reported; timestamps
                // only when a modification date was returned.
                if(file.isFile() && resource.getContentLength() != null) {
                        file.setSize(resource.getContentLength());
                }

                if(resource.getModified() != null) {
                        file.setTimestamp(resource.getModified().getTime());
                }
        }

        @Override
        public InputStream readImpl(SEFile source, long startFrom) throws SEException {
                HashMap<String, String> headers = new HashMap<>();
                // A positive offset sends "bytes=N-", asking for the file from byte N to its end,
                // so startFrom 1024 gives "bytes=1024-". Zero or a negative offset sends no header
                // and reads the whole file.
                if (startFrom > 0) {
                        headers.put("Range", "bytes=" + startFrom + "-");
                }

                try {
                        return mClient.get(source.getIdentity(), headers);
                } catch (IOException e) {
                        throw handleException(e);
                }
        }

        @Override
        public InputStream readThumbnail(SEFile source) throws SEException {
                // There are no server-side thumbnails here, so the full file content is returned.
                return read(source);
        }

        @Override
        protected boolean writeImpl(SEInputStream is, SEFile target, boolean overwrite) throws SEException {
                try {
                        String urlPath = getUrlForFile(target);
                        // The content type comes from MimeTypes for the target, and the stream's
                        // length is sent as the content length.
                        mClient.put(urlPath, is, MimeTypes.getInstance().getType(target), false, is.length());
                        // After a successful upload, the target takes the uploaded size, the local
                        // time as its timestamp and the URL it was written to.
                        target.setSize(is.length()).setTimestamp(System.currentTimeMillis()).setId(urlPath);
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected boolean mkdirImpl(SEFile directory) throws SEException {
                String urlPath = buildFileUrl(directory.getPath(), true);
                try {
                        mClient.createDirectory(urlPath);
                        // The created directory is looked up again so that the attributes the
                        // server reports are copied in; its id is then set to the URL with a
                        // trailing slash.
                        SEFile instance = getFileInstance(directory.getPath(), directory);
                        directory.copyFrom(instance);
                        directory.setId(urlPath);
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected boolean mkfileImpl(SEFile file) throws SEException {
                String urlPath = buildFileUrl(file.getPath(), false);
                try {
                        // An empty body creates a zero-length file at the URL.
                        mClient.put(urlPath, new byte[0]);
                        file.setId(urlPath).setTimestamp(System.currentTimeMillis());
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected boolean copyImpl(SEFile source, SEFile target, boolean overwrite) throws SEException {
                String urlPath = getUrlForFile(target);
                try {
                        mClient.copy(source.getIdentity(), urlPath);
                        // The target takes the source's attributes and the URL it now lives at.
                        target.copyAttributesFrom(source).setId(urlPath);
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected boolean moveImpl(SEFile source, SEFile target, boolean overwrite) throws SEException {
                String urlPath = getUrlForFile(target);

                try {
                        mClient.move(source.getIdentity(), urlPath);
                        target.copyAttributesFrom(source).setId(urlPath);
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected boolean renameImpl(SEFile source, SEFile newName) throws SEException {
                // The source's directory flag decides the trailing slash, so the new URL keeps the
                // kind of the item being renamed.
                String urlPath = buildFileUrl(newName.getPath(), source.isDirectory());

                try {
                        mClient.move(source.getIdentity(), urlPath);
                        newName.copyAttributesFrom(source).setId(urlPath);
                        return true;
                } catch (IOException e) {
                        return handleOrThrow(e);
                }
        }

        @Override
        protected void deleteImpl(SEFile file) throws SEException {
                try {
                        mClient.delete(file.getIdentity());
                } catch (IOException e) {
                        throw handleException(e);
                }
        }

        @Override
        public SEFile getFileInstanceImpl(String path, SEFile parent) throws SEException {
                // The trailing slash here follows the parent's isDirectory flag, not the kind of
                // the file being looked up.
                String urlPath = buildFileUrl(path, parent.isDirectory());
                Uri uri = Uri.parse(urlPath);

                SEFile result = SEFile.fromPath(path);
                result.setParentId(Utils.getParentPath(urlPath));

                try {
                        // If the URL does not exist, the bare instance built from the path is
                        // returned without type, size or timestamp.
                        if (mClient.exists(urlPath)) {
                                List<DavResource> list = mClient.list(urlPath);

                                for (DavResource resource : list) {
                                        // Only the resource whose path equals this URL's decoded
                                        // path fills the result; other entries in the listing are
                                        // ignored.
                                        if (resource.getPath().equals(uri.getPath())) {
                                                fill(result, resource);
                                        }
                                }
                        }
                } catch (IOException e) {
                        // HTTP error statuses from Sardine are swallowed, so a failed lookup
                        // returns the unfilled instance; other IO errors are thrown.
                        if (!(e instanceof SardineException)) {
                                throw handleException(e);
                        }
                }

                return result;
        }

        @Override
        public void onIterrupt() {

        }

        @Override
        public Quota getQuotaImpl(String path) throws SEException {
                try {
                        String urlPath = buildFileUrl(path, true);
                        DavQuota quota = mClient.getQuota(urlPath);
                        long available = quota.getQuotaAvailableBytes();
                        long used = quota.getQuotaUsedBytes();

                        long allocated;

                        // a negative available value is treated as an unlimited quota
                        if(available >= 0) {
                                // For example, 600 bytes available and 400 used give 1000
                                // allocated.
                                allocated = available + used;
                        } else { // assume infinity in that case
                                allocated = Long.MAX_VALUE;
                        }

                        return new Quota(allocated, quota.getQuotaUsedBytes());
                } catch (IOException e) {
                        throw handleException(e);
                }
        }

        @Override
        public boolean isStreamSkippingSupported() {
                return true;
        }

        @Override
        public ResultsChunk search(Criteria criteria, ResultsChunk previous) throws SEException {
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
        public void unlock(String password) throws SEException {

        }

        @Override
        public boolean isCacheEnabled() {
                return true;
        }

        @Override
        public List<FileMetadata> extractMetadata(SEFile file) {
                return null;
        }

        /**
         * descriptorProtocol compares connection types against ordinal(), so HTTP must stay first;
         * port() gives each mode's default port.
         */
        public enum WEBDAV_MODE {
                HTTP(80), HTTPS(443);

                private int port;

                WEBDAV_MODE(int port) {
                        this.port = port;
                }

                public int port() {
                        return port;
                }
        }

        @Override
        public boolean isFeatureSupported(int feature) {
                // Every feature code is reported as supported except 5.
                return feature != 5;
        }

        /**
         * Callers return this value directly, so a false result from writeImpl, mkdirImpl,
         * mkfileImpl, copyImpl, moveImpl or renameImpl means the server answered 409.
         */
        static boolean handleOrThrow(IOException e) throws SEException {
                // HTTP 409 Conflict is reported as a failed operation instead of an error
                if ((e instanceof SardineException) &&
                        ((SardineException) e).getStatusCode() == 409) {
                        return false;
                } else {
                        throw handleException(e);
                }
        }

        /**
         * Sorts by exception type, with SardineException checked first. Its HTTP status decides
         * the error; SSL and refused-connection failures get their own errors; any other
         * IOException becomes a generic network IO error.
         */
        static SEException handleException(IOException e) {
                if (e instanceof SardineException) {
                        return ExceptionUtils.forHttpCode(((SardineException) e).getStatusCode(), e);
                } else if (e instanceof SSLException) {
                        return SEException.sslError(e);
                } else if (e instanceof HttpHostConnectException) {
                        return SEException.connectionRefusedError(e);
                } else {
                        return SEException.ioError(e, LocationType.NETWORK);
                }
        }
}
