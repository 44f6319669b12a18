/*
 * Exposes a cloud storage account as a FileSystem by mapping each file operation onto a BoxClient
 * call and each returned BoxItem onto an SEFile. openFileSystemImpl must run first: it builds the
 * client from the descriptor's stored refresh token and sets the root, and every other operation
 * uses that client. Files are addressed by identity rather than path, so fill copies the item id,
 * parent id, type, size and timestamp after each call. HttpException failures become SEException
 * through wrap, while write, copy, move and rename hand them to HttpException.checkForConflict and
 * return its result. Search builds a URL parameter string and pages through results 50 at a time,
 * keeping the next offset in the chunk's saved state.
 */
package com.velvatra.superexplorer2.plugins.cloud.box;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.security.SESecurityException;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.Criterion;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.panel.search.PlainQueryCompiler;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.BoxClient;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.ISO8601DateParser;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxAuthData;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxFolderContent;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxItem;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxUser;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BoxFileSystem extends FileSystem {

    /**
     * Created in openFileSystemImpl and used by every remote call, so no operation works before
     * the file system is opened.
     */
    private BoxClient mClient;
    /**
     * Set in openFileSystemImpl with id "0", the identity listImpl sends when the root is listed;
     * getRoots returns it as the only root.
     */
    private SEFile mRoot;

    public BoxFileSystem(FileSystemDescriptor descriptor) {
        super(descriptor);
    }


    @Override
    public SEFile openFileSystemImpl(OpenCallback cb) throws SEException {
        final FileSystemDescriptor descriptor = getDescriptor();
        mClient = new BoxClient(descriptor.getPassword(),
                "YOUR_BOX_CLIENT_ID",
                "YOUR_BOX_CLIENT_SECRET");

        // persist the refresh token whenever the client refreshes it
        mClient.setRefreshListener(new BoxClient.RefreshListener() {
            @Override
            public void onRefresh(BoxAuthData token) {
                // The in-memory descriptor keeps the new refresh token in plain form, so later
                // reads of getPassword see the latest token.
                descriptor.setPassword(token.getRefreshToken());

                // Only a descriptor with a positive id is written back to the file_systems table;
                // any other descriptor keeps the new token in memory only.
                if (descriptor.getId() > 0) {
                    FileSystemDescriptorTable table = (FileSystemDescriptorTable) SEDatabase.getInstance()
                            .getTable("file_systems");
                    // A copy is encrypted and stored so the in-memory descriptor keeps the plain
                    // token; on a security error the table update is skipped and only a log entry
                    // is written.
                    FileSystemDescriptor safeDescriptor = descriptor.copy();
                    try {
                        safeDescriptor.setPassword(SolidSecurityManager.getInstance()
                                .encryptAssumingEncryptionEnabled(descriptor.getPassword()));
                        table.update(safeDescriptor);
                    } catch (SESecurityException e) {
                        SELog.e(e);
                    }
                }
            }

            @Override
            public String getStoredToken() {
                // Reads the descriptor again by id, so the token comes from the stored row rather
                // than this instance; a missing row gives null.
                FileSystemDescriptor descriptor = FileSystemDescriptor.getById(getDescriptor().getId());
                return descriptor == null ? null : descriptor.getPassword();
            }
        });

        mRoot = SEFile.root(LocationType.NETWORK).setId("0")
                .setDisplayName(ResUtils.getString(R.string.all_files));
        return mRoot;
    }

    @Override
    public void closeImpl() {
    }

    @Override
    public List<SEFile> getRoots() {
        return Arrays.asList(mRoot);
    }

    @Override
    public List<SEFile> listImpl(SEFile dir, FileFilter filter) throws SEException {
        // Directories are listed by their identity, not their path, so one with no identity cannot
        // be listed.
        String identity = dir.getIdentity();
        if (identity == null) {
            throw new SEException("Identity of the directory cannot be null");
        }

        try {
            List<BoxItem> entries = mClient.listContent(dir.getIdentity());
            List<SEFile> list = new ArrayList<>(entries.size());
            for (BoxItem item : entries) {
                // The path is the parent's path plus the item name; the remaining fields come from
                // fill.
                SEFile file = new SEFile().setPathAndName(Utils.appendPathSegment(dir.getPath(), item.getName()));
                fill(file, item);
                // The filter runs after fill, so it can test the type, size and timestamp; a null
                // filter keeps every entry.
                if (filter == null || filter.accept(file)) {
                    // When the item has no parent, fill leaves the parent id unset, so the listed
                    // directory's identity is used instead.
                    if (file.getParentId() == null) {
                        file.setParentId(identity);
                    }
                    list.add(file);
                }
            }
            return list;
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    public InputStream readImpl(SEFile file, long offset) throws SEException {
        try {
            // The offset is passed to the download call, which lets a read start partway through
            // the file, as isStreamSkippingSupported reports.
            return mClient.download(file.getIdentity(), offset);
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    public InputStream readThumbnail(SEFile file) throws SEException {
        try {
            // Width and height are both the HIGH quality maximum, so the thumbnail requested is
            // bounded by a square.
            int thumbSize = Quality.HIGH.getMaxThumbSize();
            return mClient.getThumbnail(file.getIdentity(), thumbSize, thumbSize);
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    protected boolean writeImpl(SEInputStream stream, SEFile outFile, boolean overwrite) throws SEException {
        try {
            // With overwrite, the existing file's identity is passed so its content is replaced;
            // otherwise null is passed and a new item is created under the parent id.
            BoxItem item = mClient.upload(stream, outFile.getName(), outFile.getParentId(),
                    overwrite ? outFile.getIdentity() : null);
            // The output file is updated with the id and metadata the server returned, so later
            // operations on it can use its identity.
            fill(outFile, item);
            return true;
        } catch (HttpException e) {
            return HttpException.checkForConflict(e);
        }
    }

    @Override
    protected boolean mkdirImpl(SEFile dest) throws SEException {
        try {
            fill(dest, mClient.mkdir(dest.getParentId(), dest.getName()));
            return true;
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    protected boolean mkfileImpl(SEFile localFile) throws SEException {
        // Creating a file means uploading an empty stream with overwrite off, so it gets the same
        // conflict handling as writeImpl.
        return writeImpl(SEInputStream.emptyStream(), localFile, false);
    }

    @Override
    protected boolean copyImpl(SEFile sourceFile, SEFile destFile, boolean overwrite) throws SEException {
        try {
            // Folders and files need separate client calls; the copy goes to the destination's
            // parent id under the destination name.
            BoxItem item = sourceFile.isDirectory() ? mClient.copyFolder(sourceFile.getIdentity(), destFile.getParentId(), destFile.getName())
                    : mClient.copyFile(sourceFile.getIdentity(), destFile.getParentId(), destFile.getName());

            fill(destFile, item);
            return true;
        } catch (HttpException e) {
            return HttpException.checkForConflict(e);
        }
    }

    @Override
    protected boolean moveImpl(SEFile sourceFile, SEFile destFile, boolean overwrite) throws SEException {
        try {
            // As with copy, the directory flag of the source picks the folder or file call, and
            // the target is set by parent id and name.
            BoxItem item = sourceFile.isDirectory() ? mClient.moveFolder(sourceFile.getIdentity(), destFile.getParentId(), destFile.getName())
                    : mClient.moveFile(sourceFile.getIdentity(), destFile.getParentId(), destFile.getName());

            fill(destFile, item);
            return true;
        } catch (HttpException e) {
            return HttpException.checkForConflict(e);
        }
    }

    @Override
    protected boolean renameImpl(SEFile sourceFile, SEFile destFile) throws SEException {
        try {
            // Rename needs only the new name; the source object is updated in place with the
            // renamed item's data, not destFile.
            BoxItem item = sourceFile.isDirectory() ? mClient.renameFolder(sourceFile.getIdentity(), destFile.getName())
                    : mClient.renameFile(sourceFile.getIdentity(), destFile.getName());
            fill(sourceFile, item);
            return true;
        } catch (HttpException e) {
            return HttpException.checkForConflict(e);
        }
    }

    @Override
    protected void deleteImpl(SEFile file) throws SEException {
        try {
            // The directory flag picks the folder or file delete call for the identity.
            if (file.isDirectory()) {
                mClient.deleteFolder(file.getIdentity());
            } else {
                mClient.deleteFile(file.getIdentity());
            }
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    public SEFile getFileInstanceImpl(String s, SEFile context) throws SEException {
        // The file gets only a path and name; the context is not used, and no identity is set
        // until fill runs on it.
        return new SEFile().setPathAndName(s);
    }

    @Override
    public void onIterrupt() {
    }

    @Override
    public Quota getQuotaImpl(String path) throws SEException {
        try {
            // The path is not used; the quota always comes from the whole account's total and used
            // space.
            BoxUser user = mClient.getUser();
            return new Quota(user.getSpaceAmount(), user.getSpaceUsed());
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    @Override
    public boolean isStreamSkippingSupported() {
        return true;
    }

    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
        final PlainQueryCompiler compl = new PlainQueryCompiler();
        String query = compl.compile(criteria.getQuery());
        final StringBuilder params;
        try {
            // Only the text is encoded; the clauses below are appended as URL parameters.
            params = new StringBuilder(URLEncoder.encode(query, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw SEException.unknownError(e);
        }
        // Only file type, size and date criteria add clauses; other criteria types are skipped by
        // the continue.
        for (Criterion criterion : criteria.getAllCriteria()) {
            switch (criterion.getType()) {
                case FILE_TYPE:
                    writeFileTypeClause(params, criterion);
                    break;
                case SIZE:
                    writeBetweenClause(params, "size_range", criterion);
                    break;
                case DATE:
                    writeBetweenClause(params, "updated_at_range", criterion);
                    break;
                default:
                    continue;
            }
        }

        try {
            //we're loading 50 items at a time here
            int offset = chunk.savedState == null ? 0 : (Integer) chunk.savedState;
            BoxFolderContent content = mClient.search(params.toString(), 50, offset);
            int fetched = 0;
            for (BoxItem item : content.getEntries()) {
                fetched++;
                // Results come from any folder, so the parent id is taken from the item and the
                // path is just "/" plus the name.
                SEFile file = new SEFile()
                        .setParentId(item.getParent() == null ? null : item.getParent().getId())
                        .setParentAndName("/", item.getName());
                fill(file, item);
                chunk.results.add(file);
            }

            // The next offset is this page's offset plus the items received, for example offset 50
            // with 30 items gives 80.
            chunk.savedState = content.getOffset() + fetched;
            // Example: total 120, offset 0 and chunk.count() 50 gives 120 > 50, so hasMore is
            // true. An empty page ends the search, as the offset would not move.
            chunk.hasMore = fetched > 0 && content.getTotalCount() > content.getOffset() + chunk.count();
            return chunk;
        } catch (HttpException e) {
            throw wrap(e);
        }
    }


    private void writeFileTypeClause(StringBuilder params, Criterion criterion) {
    }

    /**
     * Appends a range parameter built from the criterion's bounds.
     *
     * @param params    - current string builder, may be empty
     * @param key       - the key we're going to use
     * @param criterion - the criterion that contains the bounds that we're going to append
     */
    private void writeBetweenClause(StringBuilder params, String key, Criterion criterion) {
        // The separator is added only when something is already written, so a clause with nothing
        // before it begins with its key.
        if (params.length() != 0) {
            params.append("&");
        }
        params.append(key).append("=");
        // The first letter of the key picks the format: "updated_at_range" bounds are formatted as
        // dates, while other keys, such as "size_range", get the raw numbers.
        if (key.charAt(0) == 'u') {
            String lower = Utils.sStandardDateParser.format(new Date(criterion.getLowerBound()));
            String upper = Utils.sStandardDateParser.format(new Date(criterion.getUpperBound()));
            params.append(lower).append(",").append(upper);
        } else {
            // For example, bounds 100 and 2000 after a non-empty query append
            // "&size_range=100,2000".
            params.append(criterion.getLowerBound())
                    .append(",").append(criterion.getUpperBound());
        }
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
    public void unlock(String s) throws SEException {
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
    public boolean isFeatureSupported(int feature) {
        return true;
    }

    @Override
    public String getPublicUrl(SEFile file) throws SEException {
        try {
            return file.isDirectory() ? mClient.getFolderSharedLink(file.getIdentity())
                    : mClient.getFileSharedLink(file.getIdentity());
        } catch (HttpException e) {
            throw wrap(e);
        }
    }

    private static SEException wrap(HttpException e) {
        // A message that contains "token", such as one for an expired token, becomes an
        // authentication error; any other HTTP failure, or one with no message, is wrapped by
        // ExceptionUtils.
        return e.getMessage() != null && e.getMessage().contains("token")
                ? SEException.authError(e) : ExceptionUtils.wrap(e);
    }

    /**
     * fills an SEFile object with the data from the box item
     *
     * @param outFile  - the file to be filled with data
     * @param fromItem - the information to fill with
     */
    private static void fill(SEFile outFile, BoxItem fromItem) {
        // Logs the whole item at verbose level before it is copied.
        SELog.v(fromItem);

        // the parent may be missing in some responses
        if(fromItem.getParent()!=null){
            // A missing parent only writes an error log and leaves the file's parent id as it was,
            // which listImpl relies on to set its own fallback.
            outFile.setParentId(fromItem.getParent().getId());
        }else {
            SELog.e("Parent id is null! ", fromItem);
        }

        outFile.setId(fromItem.getId())
                .setName(fromItem.getName())
                .setSize(fromItem.getSize())
                .setType(fromItem.getType().equals("folder") ? Type.DIRECTORY : Type.FILE)
                .setLocationType(LocationType.NETWORK );
        // With no modification time the timestamp is left unchanged; a time that fails to parse is
        // logged and also leaves it unchanged.
        if (fromItem.getModifiedAt() != null) {
            try {
                outFile.setTimestamp(ISO8601DateParser.parse(fromItem.getModifiedAt()).getTime());
            } catch (ParseException e) {
                SELog.i(e);
            }
        }
    }
}
