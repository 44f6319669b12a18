/*
 * Adapts a SugarSync account to the app's FileSystem contract. Each abstract operation becomes a
 * call on a SugarSync client, and the Collection, File or ReceivedShare records it returns are
 * converted into SEFile objects. openFileSystemImpl must run first: it exchanges the descriptor's
 * username and password for a refresh token, builds the client, and creates four root entries from
 * the user's special-folder refs. Items are addressed by their remote ref, stored as the SEFile
 * id, so listing, reading and mutation pass identities and parent ids rather than paths.
 * HttpException is either wrapped into SEException or, for create/copy/move/rename/write, handed
 * to HttpException.checkForConflict, whose boolean becomes the result.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync;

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
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.Collection;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.CollectionContents;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.File;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.ReceivedShare;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.SugarSync;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.User;
import com.velvatra.superexplorer2.util.ResUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SugarsyncFileSystem
        extends FileSystem {

    /**
     * The four root fields are assigned only in openFileSystemImpl and stay null until then;
     * mBriefcase is the root returned on open.
     */
    private SEFile mBriefcase;

    private SEFile mMobilePhotos;

    private SEFile mWebArchive;

    private SEFile mSharedWithMe;

    /**
     * Created in openFileSystemImpl; every remote operation goes through it, so the file system
     * must be opened before anything else is called.
     */
    private SugarSync mClient;

    public SugarsyncFileSystem(FileSystemDescriptor descriptor) {

        super(descriptor);
    }

    @Override
    protected SEFile openFileSystemImpl(OpenCallback openCallback)
            throws SEException {

        try {

            FileSystemDescriptor descriptor = getDescriptor();

            // Only the refresh token obtained from the credentials is passed to the client
            // constructor.
            String refreshToken = SugarSync.getRefreshToken(descriptor.getUsername(), descriptor.getPassword());
            mClient = new SugarSync(refreshToken);

            User user = mClient.getLoggedUser();
            // When getLoggedUser returns null, the user record is requested with getUser instead;
            // the same fallback is used by getQuotaImpl.
            if (user == null) user = mClient.getUser();

            // Each root is a NETWORK root whose id is the ref of one of the user's special
            // folders. Two display names are literal strings and two come from string resources.
            mBriefcase = SEFile.root(SEFile.LocationType.NETWORK)
                    .setId(user.getMagicBriefcase())
                    .setDisplayName("My Briefcase");

            mMobilePhotos = SEFile.root(SEFile.LocationType.NETWORK)
                    .setId(user.getMobilePhotos())
                    .setDisplayName(ResUtils.getString(R.string.mobile_photos));

            mWebArchive = SEFile.root(SEFile.LocationType.NETWORK)
                    .setId(user.getWebArchive())
                    .setDisplayName("Web Archive");

            mSharedWithMe = SEFile.root(SEFile.LocationType.NETWORK)
                    .setId(user.getReceivedShares())
                    .setDisplayName(ResUtils.getString(R.string.files_shared_with_me));

            return mBriefcase;

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    @Override
    protected void closeImpl() {
        // nothing; 
    }

    @Override
    public List<SEFile> getRoots() {

        // The fixed order is briefcase, mobile photos, web archive, shared with me. Before open,
        // all four entries are null.
        return Arrays.asList(
                mBriefcase,
                mMobilePhotos,
                mWebArchive,
                mSharedWithMe);
    }

    /**
     * Picks the endpoint from the parent id. Ids containing "receivedShares" are listed as shares,
     * and any other id as collection contents. Each child gets the parent's id and a path under
     * the parent's path. A null filter accepts every child.
     */
    @Override
    protected List<SEFile> listImpl(
            SEFile parent,
            FileFilter filter)
            throws SEException {

        try {

            List<SEFile> resultList = new ArrayList<>();

            String parentId = parent.getIdentity();
            String parentPath = parent.getPath();

            //
            // SPECIAL CASE
            // /Shared with me directory has a different structure of children.
            // See ReceivedShare class.
            // 
            if (parentId.contains("receivedShares")) {

                // Every received share becomes a directory entry, filled by the ReceivedShare
                // overload of fill.
                List<ReceivedShare> shares = mClient.listShares(parentId).getReceivedShares();
                for (ReceivedShare share : shares) {

                    SEFile child = new SEFile()
                            .setParentId(parentId);

                    fill(child, share, parentPath);

                    if (filter == null || filter.accept(child)) {

                        resultList.add(child);
                    }
                }

            } else {

                CollectionContents contents = mClient.listContents(parentId);
                // A null item list yields an empty result instead of an error.
                if (contents.getItems() != null) {

                    for (Object obj : contents.getItems()) {

                        SEFile child = new SEFile()
                                .setParentId(parentId);

                        // Items that are neither Collection nor File are skipped and never reach
                        // the filter.
                        if (obj instanceof Collection) {

                            fill(child, (Collection) obj, parentPath);

                            if (filter == null || filter.accept(child)) {

                                resultList.add(child);
                            }

                        } else if (obj instanceof File) {

                            fill(child, (File) obj, parentPath);

                            if (filter == null || filter.accept(child)) {

                                resultList.add(child);
                            }
                        }
                    }
                }
            }

            return resultList;

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    /**
     * Folders get ref, path and DIRECTORY type only; no timestamp or size is set.
     */
    static void fill(
            SEFile dest,
            Collection src,
            String parentPath) {

        dest.setId(src.getRef())
                .setParentAndName(parentPath, src.getDisplayName())
                .setLocationType(SEFile.LocationType.NETWORK)
                .setType(SEFile.Type.DIRECTORY);
    }

    /**
     * Files also carry size and a timestamp parsed from the lastModified string by
     * SugarSync.parseDate.
     */
    static void fill(
            SEFile dest,
            File src,
            String parentPath) {

        dest.setId(src.getRef())
                .setParentAndName(parentPath, src.getDisplayName())
                .setTimestamp(SugarSync.parseDate(src.getLastModified()))
                .setSize(src.getSize())
                .setLocationType(SEFile.LocationType.NETWORK)
                .setType(SEFile.Type.FILE);
    }

    /**
     * Shares are shown as directories, timestamped with the time they were received, and have no
     * size.
     */
    static void fill(
            SEFile dest,
            ReceivedShare src,
            String parentPath) {

        dest.setId(src.getRef())
                .setParentAndName(parentPath, src.getDisplayName())
                .setTimestamp(SugarSync.parseDate(src.getTimeReceived()))
                .setLocationType(SEFile.LocationType.NETWORK)
                .setType(SEFile.Type.DIRECTORY);
    }

    /**
     * The offset goes straight to the download call, so a read can start mid-file; this matches
     * isStreamSkippingSupported returning true.
     */
    @Override
    protected InputStream readImpl(
            SEFile sourceFile,
            long offset)
            throws SEException {

        try {
            return mClient.download(sourceFile.getIdentity(), offset);

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    /**
     * Uses the single-argument download with the file's identity and wraps HTTP errors like
     * readImpl.
     */
    @Override
    public InputStream readThumbnail(SEFile file)
            throws SEException {

        try {
            return mClient.download(file.getIdentity());

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    /**
     * Uploads the stream under the destination's parent id and name; the replace flag is not
     * consulted here. On an HTTP error, checkForConflict decides the returned boolean.
     */
    @Override
    protected boolean writeImpl(
            SEInputStream sourceStream,
            SEFile destFile,
            boolean replace)
            throws SEException {

        try {

            File result = mClient.upload(
                    destFile.getParentId(),
                    destFile.getName(),
                    sourceStream);

            // Refilling from the server reply gives destFile the new remote ref, size and
            // timestamp, so later calls can address it by identity.
            fill(destFile, result, destFile.getParentPath());
            return true;

        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    /**
     * Creates the folder remotely and then refills newDir from the returned Collection so it gains
     * its server ref.
     */
    @Override
    protected boolean mkdirImpl(SEFile newDir)
            throws SEException {

        try {

            Collection result = mClient.mkdir(newDir.getParentId(), newDir.getName());

            fill(newDir, result, newDir.getParentPath());
            return true;

        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    /**
     * Same pattern as mkdirImpl, but the reply is a File and is filled as a FILE entry.
     */
    @Override
    protected boolean mkfileImpl(SEFile newFile)
            throws SEException {

        try {

            File result = mClient.mkfile(newFile.getParentId(), newFile.getName());

            fill(newFile, result, newFile.getParentPath());
            return true;

        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    @Override
    protected boolean copyImpl(
            SEFile sourceFile,
            SEFile destFile,
            boolean replace)
            throws SEException {

        try {

            // The client returns the ref of the newly created copy.
            String newId = mClient.copy(destFile.getParentId(), sourceFile.getIdentity(), destFile.getName());

            // setId runs after copyAttributesFrom so the new ref replaces any id taken from the
            // source.
            destFile.copyAttributesFrom(sourceFile).setId(newId);
            return true;

        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    /**
     * A move is one update call giving the item a new parent and name. The ref does not change, so
     * destFile keeps the source identity.
     */
    @Override
    protected boolean moveImpl(
            SEFile sourceFile,
            SEFile destFile,
            boolean replace)
            throws SEException {

        try {

            mClient.update(sourceFile.getIdentity(), destFile.getParentId(), destFile.getName());

            destFile.copyAttributesFrom(sourceFile).setId(sourceFile.getIdentity());
            return true;
        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    /**
     * A rename uses the same update call as a move, but passes the source's own parent id so only
     * the name changes.
     */
    @Override
    protected boolean renameImpl(
            SEFile sourceFile,
            SEFile destFile)
            throws SEException {

        try {

            mClient.update(
                    sourceFile.getIdentity(),
                    sourceFile.getParentId(),
                    destFile.getName());

            destFile.copyAttributesFrom(sourceFile).setId(sourceFile.getIdentity());
            return true;

        } catch (HttpException exc) {

            return HttpException.checkForConflict(exc);
        }
    }

    /**
     * Unlike the creating operations, failures are wrapped and thrown rather than turned into a
     * false result.
     */
    @Override
    protected void deleteImpl(SEFile fileToDelete)
            throws SEException {

        try {
            mClient.delete(fileToDelete.getIdentity());

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    /**
     * Builds an entry from the path alone. No remote lookup is made, no id is set and seed is not
     * used.
     */
    @Override
    protected SEFile getFileInstanceImpl(
            String path,
            SEFile seed)
            throws SEException {

        return new SEFile()
                .setPathAndName(path);
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void unlock(String password)
            throws SEException {

        // nothing; 
    }

    @Override
    public boolean isCacheEnabled() {

       return true;
    }

    @Override
    public void onIterrupt() {
        // nothing;
    }

    /**
     * Applies to every feature id, including ones this class does not otherwise reference.
     */
    @Override
    public boolean isFeatureSupported(int feature) {

        // every feature except 5 is supported
        return feature != 5;
    }

    @Override
    public boolean isStreamSkippingSupported() {
        return true;
    }

    @Override
    public List<FileMetadata> extractMetadata(SEFile file) {
        return null;
    }

    /**
     * The path argument is not used; quota comes from the user record, with limit and usage
     * converted via longValue.
     */
    @Override
    protected Quota getQuotaImpl(String path)
            throws SEException {

        try {

            User user = mClient.getLoggedUser();
            if (user == null) {

                user = mClient.getUser();
            }

            return new Quota(
                    user.getQuota().getLimit().longValue(),
                    user.getQuota().getUsage().longValue());

        } catch (HttpException exc) {

            throw ExceptionUtils.wrap(exc);
        }
    }

    @Override
    public LocationType getLocationType() {

        return LocationType.NETWORK;
    }

    /**
     * Returns false for every file passed in.
     */
    @Override
    public boolean owns(SEFile file) {
        return false;
    }

    /**
     * Returns null whatever the criteria or previous chunk.
     */
    @Override
    public ResultsChunk search(
            Criteria criteria,
            ResultsChunk previous)
            throws SEException {
        return null;
    }
}
