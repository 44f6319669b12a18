/*
 * Exposes a Google Drive account as a FileSystem through the Drive v2 client. openFileSystemImpl
 * builds the authorized Drive client and looks up the root folder, and every other method uses
 * that client and root, so opening must come first. Requests ask only for FILE_FIELDS, and fill
 * turns each returned item into an SEFile with a path under the parent path the caller knows,
 * adding the export type and thumbnail link as extras. Listing and search page through results
 * with the response's next-page token, and each IOException is passed through wrap to become an
 * SEException.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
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
import com.velvatra.superexplorer2.filesystem.search.Criterion;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive through the Drive v2 API. The account is the Google account name the wizard stored
 * as the descriptor's password. Identities are Drive file ids; paths are built from titles.
 * Native Google documents are listed as files in their export format and read by exporting them.
 */
public class DriveFileSystem extends FileSystem {

	/**
	 * Extra holding the export type of a native Google document.
	 */
	static final String EXTRA_EXPORT_MIME = "export_mime";
	/**
	 * Extra holding the item's thumbnail URL, read back by readThumbnail.
	 */
	static final String EXTRA_THUMBNAIL = "thumbnail_link";

	/**
	 * Partial-response field set: exactly the fields fill reads, so a field used there must be
	 * added here.
	 */
	private static final String FILE_FIELDS = "id,title,mimeType,fileSize,modifiedDate,parents(id),thumbnailLink";
	/**
	 * Adds nextPageToken, which the paging loops in listImpl and search need to continue.
	 */
	private static final String LIST_FIELDS = "nextPageToken,items(" + FILE_FIELDS + ")";
	/**
	 * Items requested per page when listing a folder; listImpl keeps requesting pages until the
	 * token runs out.
	 */
	private static final int PAGE_SIZE = 1000;
	/**
	 * Items per search chunk; each call to search fetches one page.
	 */
	private static final int SEARCH_PAGE_SIZE = 50;

	/**
	 * Both set by openFileSystemImpl and used by the other methods.
	 */
	private Drive mDrive;
	private SEFile mRoot;

	public DriveFileSystem(FileSystemDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	protected SEFile openFileSystemImpl(OpenCallback openCallback) throws SEException {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(SEApp.get(),
				Arrays.asList(DriveScopes.DRIVE));
		credential.setSelectedAccountName(getDescriptor().getPassword());
		// The root URL can be overridden with the drive.root.url system property; without it the
		// client's default is used.
		mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName("Super Explorer")
				.setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
				.build();

		try {
			// The real id of the root folder, so that parent ids of listed items match it
			About about = mDrive.about().get().setFields("rootFolderId").execute();
			// mRoot is what getRoots returns and where findByPath starts walking.
			mRoot = SEFile.root(LocationType.NETWORK).setId(about.getRootFolderId())
					.setDisplayName(ResUtils.getString(R.string.all_files));
		} catch (IOException e) {
			throw wrap(e);
		}
		return mRoot;
	}

	@Override
	protected void closeImpl() {
	}

	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot);
	}

	@Override
	protected List<SEFile> listImpl(SEFile dir, FileFilter filter) throws SEException {
		String id = dir.getIdentity();
		if (id == null) {
			throw new SEException("Identity of the directory cannot be null");
		}
		try {
			List<SEFile> result = new ArrayList<>();
			// Only untrashed direct children; escape keeps a quote in the id from ending the query
			// string.
			Drive.Files.List request = mDrive.files().list()
					.setQ("'" + escape(id) + "' in parents and trashed = false")
					.setMaxResults(PAGE_SIZE)
					.setFields(LIST_FIELDS);
			// Checks for interruption before each page, so a long listing can be stopped between
			// requests.
			do {
				checkInterrupted();
				FileList page = request.execute();
				if (page.getItems() != null) {
					for (File item : page.getItems()) {
						SEFile file = new SEFile();
						fill(file, item, dir.getPath());
						// Set to the listed folder's id even when the item has several parents,
						// because fill keeps only the first.
						file.setParentId(id);
						// The filter sees the fully filled file; a null filter accepts all.
						if (filter == null || filter.accept(file)) {
							result.add(file);
						}
					}
				}
				// A null or empty next token ends the loop; otherwise the same request runs again
				// with the token.
				request.setPageToken(page.getNextPageToken());
			} while (!Utils.isStringEmpty(request.getPageToken()));
			return result;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected InputStream readImpl(SEFile file, long skip) throws SEException {
		try {
			String exportMime = file.getExtra(EXTRA_EXPORT_MIME, null);
			if (exportMime != null) {
				// Exports have no byte ranges: skip through the stream
				InputStream input = mDrive.files().export(file.getIdentity(), exportMime).executeMediaAsInputStream();
				// Skips until the requested count is reached; a skip that returns zero or less
				// stops the loop early, leaving the stream wherever it got to.
				long left = skip;
				while (left > 0) {
					long skipped = input.skip(left);
					if (skipped <= 0) {
						break;
					}
					left -= skipped;
				}
				return input;
			}

			Drive.Files.Get get = mDrive.files().get(file.getIdentity());
			// A regular file resumes with an open-ended HTTP range, e.g. skip 1024 sends
			// "bytes=1024-"; skip 0 downloads all.
			if (skip > 0) {
				get.getRequestHeaders().setRange("bytes=" + skip + "-");
			}
			return get.executeMediaAsInputStream();
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		String link = file.getExtra(EXTRA_THUMBNAIL, null);
		// Items without a thumbnail link give no stream, not an error.
		if (link == null) {
			return null;
		}
		try {
			// Uses the client's request factory, so the request is sent with the same credential
			// as the API calls.
			return mDrive.getRequestFactory().buildGetRequest(new GenericUrl(link)).execute().getContent();
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean writeImpl(SEInputStream contents, SEFile file, boolean overwrite) throws SEException {
		String mime = MimeTypes.getInstance().getType(file.getName());
		InputStreamContent content = new InputStreamContent(mime, contents);
		// A negative length leaves the content length unset.
		if (contents.length() >= 0) {
			content.setLength(contents.length());
		}
		File metadata = new File().setTitle(file.getName()).setMimeType(mime);
		// A date of zero or less sends no modification date.
		if (contents.getModificationDate() > 0) {
			metadata.setModifiedDate(new DateTime(contents.getModificationDate()));
		}

		try {
			File result;
			// Updates in place only when overwriting a file that already has an id; otherwise a
			// new item is inserted under the file's parent id, so that id must be set.
			if (overwrite && file.getIdentity() != null) {
				Drive.Files.Update update = mDrive.files().update(file.getIdentity(), metadata, content);
				// Asks Drive to keep the given date only when one was set above.
				update.setSetModifiedDate(metadata.getModifiedDate() != null);
				result = update.setFields(FILE_FIELDS).execute();
			} else {
				metadata.setParents(Collections.singletonList(new ParentReference().setId(file.getParentId())));
				Drive.Files.Insert insert = mDrive.files().insert(metadata, content);
				result = insert.setFields(FILE_FIELDS).execute();
			}
			// Refreshes the caller's file with the id, size and date Drive returned.
			fill(file, result, file.getParentPath());
			return true;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean mkdirImpl(SEFile file) throws SEException {
		// Folders are items with the directory MIME type, created under the parent id; fill then
		// gives the file its new id.
		File metadata = new File().setTitle(file.getName())
				.setMimeType(DocMimeTypeHelper.getDirMime())
				.setParents(Collections.singletonList(new ParentReference().setId(file.getParentId())));
		try {
			fill(file, mDrive.files().insert(metadata).setFields(FILE_FIELDS).execute(), file.getParentPath());
			return true;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		// An empty file is a zero-length upload that never overwrites
		return writeImpl(SEInputStream.emptyStream(), file, false);
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		try {
			mDrive.files().delete(file.getIdentity()).execute();
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected SEFile getFileInstanceImpl(String identity, SEFile referer) throws SEException {
		try {
			// A leading slash marks a path, resolved title by title; anything else is a Drive file
			// id.
			if (identity.startsWith("/")) {
				return findByPath(identity);
			}
			File item = mDrive.files().get(identity).setFields(FILE_FIELDS).execute();
			SEFile file = new SEFile();
			// The known path is kept only when the referer is this same file; otherwise the file
			// is placed under the root.
			String parentPath = referer != null && identity.equals(referer.getIdentity()) && referer.getPath() != null
					? referer.getParentPath() : "/";
			fill(file, item, parentPath);
			return file;
		} catch (GoogleJsonResponseException e) {
			// An unknown id gives null instead of an error.
			if (e.getStatusCode() == 404) {
				return null;
			}
			throw wrap(e);
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	/**
	 * Walks the titles of a path from the root. A missing last segment gives a file that does not
	 * exist yet, with its parent's id; a missing earlier one gives null.
	 */
	private SEFile findByPath(String path) throws IOException, SEException {
		if ("/".equals(path)) {
			return mRoot;
		}
		// For example "/Docs/Plan.txt" gives segments Docs and Plan.txt; each is looked up by
		// title under the previous segment's id.
		String[] segments = path.substring(1).split("/");
		String parentId = mRoot.getIdentity();
		String parentPath = "/";
		for (int i = 0; i < segments.length; i++) {
			checkInterrupted();
			FileList found = mDrive.files().list()
					.setQ("'" + escape(parentId) + "' in parents and title = '" + escape(segments[i]) + "' and trashed = false")
					.setMaxResults(1)
					.setFields(LIST_FIELDS)
					.execute();
			List<File> items = found.getItems();
			int dot = segments[i].lastIndexOf('.');
			// Only tried when the lookup found nothing and the segment's last dot is not its first
			// character.
			if ((items == null || items.isEmpty()) && dot > 0) {
				// A native document is listed with its export extension, which its title lacks
				items = new ArrayList<>();
				List<File> titled = mDrive.files().list()
						.setQ("'" + escape(parentId) + "' in parents and title = '" + escape(segments[i].substring(0, dot)) + "' and trashed = false")
						.setFields(LIST_FIELDS)
						.execute().getItems();
				// When the query returns no items, the empty list is iterated and nothing is
				// added.
				for (File doc : titled != null ? titled : items) {
					SEFile listed = new SEFile();
					fill(listed, doc, parentPath);
					// Keeps a candidate only if fill gives it exactly this name, so a title match
					// with a different export extension is dropped.
					if (segments[i].equals(listed.getName())) {
						items.add(doc);
					}
				}
			}
			if (items == null || items.isEmpty()) {
				if (i == segments.length - 1) {
					// The parent id lets the caller create the missing file in the right folder.
					return new SEFile().setPathAndName(path).setParentId(parentId);
				}
				return null;
			}
			// With duplicate titles the first item returned is used.
			File item = items.get(0);
			if (i == segments.length - 1) {
				SEFile file = new SEFile();
				fill(file, item, parentPath);
				file.setParentId(parentId);
				return file;
			}
			// Descends: the found folder becomes the parent of the next segment.
			parentId = item.getId();
			parentPath = Utils.appendPathSegment(parentPath, segments[i]);
		}
		return null;
	}

	@Override
	protected Quota getQuotaImpl(String identity) throws SEException {
		try {
			About about = mDrive.about().get().setFields("quotaBytesTotal,quotaBytesUsed").execute();
			// Missing quota values count as zero; the identity argument is not used.
			long total = about.getQuotaBytesTotal() != null ? about.getQuotaBytesTotal() : 0;
			long used = about.getQuotaBytesUsed() != null ? about.getQuotaBytesUsed() : 0;
			return new Quota(total, used);
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean copyImpl(SEFile source, SEFile destination, boolean overwrite) throws SEException {
		try {
			if (source.isDirectory()) {
				// Drive copies only files: make the folder and copy its content into it
				mkdirImpl(destination);
				for (SEFile child : listImpl(source, null)) {
					SEFile target = new SEFile()
							.setParentAndName(destination.getPath(), child.getName())
							.setParentId(destination.getIdentity())
							.setType(child.getType());
					// Carries the export type so titleOf strips the export extension when the
					// child is copied.
					target.putExtra(EXTRA_EXPORT_MIME, child.getExtra(EXTRA_EXPORT_MIME, null));
					copyImpl(child, target, overwrite);
				}
				return true;
			}
			// The copy keeps the destination name, minus any export extension, under the
			// destination's parent id.
			File metadata = new File().setTitle(titleOf(source, destination.getName()))
					.setParents(Collections.singletonList(new ParentReference().setId(destination.getParentId())));
			fill(destination, mDrive.files().copy(source.getIdentity(), metadata).setFields(FILE_FIELDS).execute(),
					destination.getParentPath());
			return true;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean moveImpl(SEFile source, SEFile destination, boolean overwrite) throws SEException {
		try {
			File metadata = new File().setTitle(titleOf(source, destination.getName()));
			// One patch renames and moves: it adds the destination parent and removes the source
			// parent.
			Drive.Files.Patch patch = mDrive.files().patch(source.getIdentity(), metadata)
					.setAddParents(destination.getParentId())
					.setRemoveParents(source.getParentId());
			fill(destination, patch.setFields(FILE_FIELDS).execute(), destination.getParentPath());
			return true;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	protected boolean renameImpl(SEFile file, SEFile destination) throws SEException {
		try {
			File metadata = new File().setTitle(titleOf(file, destination.getName()));
			File result = mDrive.files().patch(file.getIdentity(), metadata).setFields(FILE_FIELDS).execute();
			fill(destination, result, destination.getParentPath());
			// A rename keeps the folder, so the parent id is taken from the source rather than the
			// first parent fill set.
			destination.setParentId(file.getParentId());
			return true;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		return false;
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
		StringBuilder query = new StringBuilder();
		String compiled = new DriveQueryCompiler().compile(criteria.getQuery());
		// The compiled text query is parenthesized so any "or" inside it binds only within the
		// parentheses, apart from the conditions added after it.
		if (!Utils.isStringEmpty(compiled)) {
			query.append('(').append(compiled).append(") and ");
		}
		for (Criterion criterion : criteria.getAllCriteria()) {
			switch (criterion.getType()) {
				// A date criterion adds an inclusive modifiedDate range in RFC 3339 form.
				case DATE:
					query.append("modifiedDate >= '")
							.append(new DateTime(criterion.getLowerBound()).toStringRfc3339())
							.append("' and modifiedDate <= '")
							.append(new DateTime(criterion.getUpperBound()).toStringRfc3339())
							.append("' and ");
					break;
				default:
					// Drive queries cannot filter on size; other criteria add nothing
					break;
			}
		}
		// Every added part ends with " and ", so this final condition completes the query; with
		// only a compiled "x" it reads "(x) and trashed = false".
		query.append("trashed = false");

		try {
			Drive.Files.List request = mDrive.files().list()
					.setQ(query.toString())
					.setMaxResults(SEARCH_PAGE_SIZE)
					.setFields(LIST_FIELDS);
			// The chunk's saved state is the page token of the previous call; null starts at the
			// first page.
			if (chunk.savedState != null) {
				request.setPageToken((String) chunk.savedState);
			}
			FileList page = request.execute();
			if (page.getItems() != null) {
				for (File item : page.getItems()) {
					SEFile file = new SEFile();
					// Results have no known folder path, so each is placed under the root.
					fill(file, item, "/");
					chunk.results.add(file);
				}
			}
			chunk.savedState = page.getNextPageToken();
			// More chunks exist only while Drive returns a next-page token, which the next call
			// resumes from.
			chunk.hasMore = page.getNextPageToken() != null;
			return chunk;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	public String getPublicUrl(SEFile file) throws SEException {
		try {
			// Anyone with the link may read the file
			Permission permission = new Permission().setType("anyone").setRole("reader").setValue("").setWithLink(true);
			mDrive.permissions().insert(file.getIdentity(), permission).execute();
			File item = mDrive.files().get(file.getIdentity()).setFields("alternateLink,webContentLink").execute();
			// A file with a direct download link gets that link; a folder, or a file without one,
			// gets its web view link.
			return item.getWebContentLink() != null && !file.isDirectory() ? item.getWebContentLink() : item.getAlternateLink();
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	@Override
	public LocationType getLocationType() {
		return LocationType.NETWORK;
	}

	@Override
	public boolean isCacheEnabled() {
		return true;
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		return true;
	}

	@Override
	public void onIterrupt() {
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {
	}

	@Override
	public boolean isStreamSkippingSupported() {
		// Skipping is done with a byte range on download
		return true;
	}

	/**
	 * A native document keeps its title without the export extension the listing added.
	 */
	private static String titleOf(SEFile source, String name) {
		String exportMime = source.getExtra(EXTRA_EXPORT_MIME, null);
		if (exportMime != null) {
			// For example, when the export extension is "ext", a name "Plan.ext" is stored as the
			// title "Plan".
			String extension = "." + MimeTypes.getInstance().getExtensionFromMimeType(exportMime);
			if (name.endsWith(extension)) {
				return name.substring(0, name.length() - extension.length());
			}
		}
		return name;
	}

	/**
	 * Fills a file from a Drive item placed in the folder at parentPath.
	 */
	private static void fill(SEFile out, File item, String parentPath) {
		String name = item.getTitle();
		// A non-null export type adds its extension to the name and is stored as an extra for
		// reads and copies.
		String exportMime = DocMimeTypeHelper.getRealMimeType(item);
		boolean dir = DocMimeTypeHelper.isDirectory(item);
		if (exportMime != null) {
			// Native documents are shown with the extension of their export format
			String extension = MimeTypes.getInstance().getExtensionFromMimeType(exportMime);
			if (!Utils.isStringEmpty(extension)) {
				name = name + "." + extension;
			}
			out.putExtra(EXTRA_EXPORT_MIME, exportMime);
		}
		if (item.getThumbnailLink() != null) {
			out.putExtra(EXTRA_THUMBNAIL, item.getThumbnailLink());
		}
		// Names may hold a slash, which would break the path
		name = name.replace('/', '_');

		out.setParentAndName(parentPath != null ? parentPath : "/", name);
		out.setId(item.getId())
				.setDisplayName(name)
				.setSize(item.getFileSize() != null ? item.getFileSize() : 0)
				.setType(dir ? Type.DIRECTORY : Type.FILE)
				.setLocationType(LocationType.NETWORK);
		if (item.getModifiedDate() != null) {
			out.setTimestamp(item.getModifiedDate().getValue());
		}
		// Only the first parent is kept; listImpl and renameImpl overwrite it with the folder they
		// know.
		if (item.getParents() != null && !item.getParents().isEmpty()) {
			out.setParentId(item.getParents().get(0).getId());
		}
	}

	/**
	 * Quotes a value for a Drive query.
	 */
	private static String escape(String value) {
		// Backslashes first, then quotes, so an added backslash is not doubled again: O'Brien
		// becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void checkInterrupted() throws SEException {
		// Checks the flag without clearing it, so later checks still see the interruption.
		if (Thread.currentThread().isInterrupted()) {
			throw SEException.interruptedIO(new InterruptedIOException());
		}
	}

	private static SEException wrap(IOException e) {
		SELog.w(e);
		// Auth failures are tested first, so they become auth errors; other HTTP failures are
		// mapped by status code.
		if (e instanceof UserRecoverableAuthIOException || e instanceof GoogleAuthIOException) {
			return SEException.authError(e);
		} else if (e instanceof HttpResponseException) {
			return ExceptionUtils.forHttpCode(((HttpResponseException) e).getStatusCode(), e);
		} else if (e instanceof InterruptedIOException) {
			return SEException.interruptedIO(e);
		}
		// Any other IOException becomes a generic network I/O error.
		return SEException.ioError(e, LocationType.NETWORK);
	}
}
