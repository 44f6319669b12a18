/*
 * Exposes a OneDrive account as a file system by turning each browse, read, write and management
 * request into a Live Connect REST call and mapping the JSON replies onto SEFile objects.
 * openFileSystemImpl has to run first: it waits for sign-in, stores the LiveConnectClient in
 * mClient and builds the six fixed root folders that the other methods work from. Listing,
 * uploads, copies and folder creation pass item JSON through fill, which stores download,
 * full-size and thumbnail links as extras that readImpl and readThumbnail read back later. Service
 * errors come back either as LiveOperationException or as an "error" object in the reply, and are
 * mostly rethrown as SEException.
 */
package com.velvatra.superexplorer2.plugins.cloud.onedrive;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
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
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OverwriteOption;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveFileSystem extends FileSystem {

	/**
	 * Base REST path; every root id below is built by appending a segment to it.
	 */
	public static final String HOME_FOLDER = "me/skydrive";
	/**
	 * Item "type" values that fill treats as directories; any other value, empty included, makes a
	 * plain file.
	 */
	public static final String FOLDER = "folder";
	public static final String ALBUM = "album";
	/**
	 * Pattern for the "updated_time" field; the trailing Z parses a numeric offset such as +0000.
	 */
	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Shared parser that fill uses for each item's timestamp.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	private SEFile mRoot;
	private SEFile mShared;
	private SEFile mCameraRoll;
	private SEFile mDocuments;
	private SEFile mPhotos;
	private SEFile mPublicDocuments;
	/**
	 * Null until openFileSystemImpl succeeds; every remote call in this class goes through it.
	 */
	LiveConnectClient mClient;

	public OneDriveFileSystem(FileSystemDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	protected SEFile openFileSystemImpl(OpenCallback cb) throws SEException {
		LiveAuthClient mLogin = new LiveAuthClient(SEApp.get(), "YOUR_ONEDRIVE_CLIENT_ID", HttpClientHolder.getClient());
		// Carries the listener's outcome, a client or a failure, back to this method, which reads
		// it with getResult below.
		final SynchronousBrace<Object> brace = new SynchronousBrace<>();
		mLogin.initialize(Arrays.asList(OneDrivePlugin.SCOPES), new LiveAuthListener() {
			
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
				brace.sendFail(exception);
			}
			
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				// A CONNECTED status without a session still fails, because the client below
				// cannot be built without a session.
				if (status != LiveStatus.CONNECTED || session == null) {
					brace.sendFail(new SEException("Not connected: " + status));
					return;
				}
				brace.sendSuccess(new LiveConnectClient(session, HttpClientHolder.getClient()));
			}
		}, null, getDescriptor().getPassword());
		// Any exception raised while reading the sign-in result or building the roots is wrapped,
		// so the roots are only set after a successful sign-in.
		try {
			mClient = (LiveConnectClient) brace.getResult();
			// The id of each root is its REST path, e.g. HOME_FOLDER plus "/camera_roll" for the
			// camera roll.
			mRoot = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER).setDisplayName(ResUtils.getString(R.string.my_files));
			mShared = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER + "/shared").setDisplayName(ResUtils.getString(R.string.files_shared_with_me));
			mCameraRoll = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER + "/camera_roll").setDisplayName(ResUtils.getString(R.string.camera_roll));
			mDocuments = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER + "/my_documents").setDisplayName(ResUtils.getString(R.string.documents));
			mPhotos = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER + "/my_photos").setDisplayName(ResUtils.getString(R.string.photos));
			mPublicDocuments = SEFile.root(LocationType.NETWORK).setId(HOME_FOLDER + "/public_documents").setDisplayName(ResUtils.getString(R.string.public_docs));
		} catch (Exception e) {
			throw SEException.wrap(e);
		}
		return mRoot;
	}

	@Override
	protected void closeImpl() {
	}

	@Override
	public List<SEFile> getRoots() {
		// Fixed order with mRoot first; before the file system is opened, every entry is null.
		return Arrays.asList(mRoot, mShared, mCameraRoll, mDocuments, mPhotos, mPublicDocuments);
	}

	@Override
	protected List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException {
		try {
			// Children are fetched with a GET on the folder's identity plus "/files"; a reply that
			// carries an "error" object is turned into an exception with the service's message.
			JSONObject response = mClient.get(file.getIdentity() + "/files").getResult();
			if (response.has("error")) {
				String message = response.optJSONObject("error").optString("message");
				throw new SEException(message);
			}
			// A reply with no "data" array yields an empty list rather than an error.
			JSONArray array = response.optJSONArray("data");
			List<SEFile> result = new ArrayList<>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object != null) {
						SEFile child = new SEFile();
						fill(child, object);
						// The child's path is built from the listed folder's path and the name
						// fill just set, so it follows where the listing came from rather than
						// parent_id.
						child.setParentAndName(file.getPath(), child.getName());
						// A null filter keeps every child.
						if (filter == null || filter.accept(child)) {
							result.add(child);
						}
					}
				}
			}
			return result;
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	/**
	 * Copies the item fields onto target; a missing name becomes "" and a missing size becomes 0.
	 * It is used on freshly listed children and on targets after uploads, copies and folder
	 * creation.
	 */
	void fill(SEFile target, JSONObject from) {
			target.setName(from.optString("name", ""))
			.setId(from.optString("id")).setParentId(from.optString("parent_id"))
			.setSize(from.optLong("size", 0L)).setLocationType(LocationType.NETWORK);
			// A missing or unparsable updated_time is only logged and leaves the timestamp as it
			// was; a missing field reads as "", which fails to parse.
			try {
				target.setTimestamp(sdf.parse(from.optString("updated_time")).getTime());
			} catch (Exception e) {
				SELog.i(e);
			}
			String type = from.optString("type", "");
			boolean isDirectory = type.equals(FOLDER) || type.equals(ALBUM);
			target.setType(isDirectory ? Type.DIRECTORY : Type.FILE);
			// The "source" extra is the download link that readImpl uses.
			target.putExtra("source", from.optString("source"));
			// From the "images" array, the "full" entry's link becomes publicLink and the "album"
			// entry's link becomes thumbnail; a later entry of the same type overwrites an earlier
			// one.
			JSONArray array = from.optJSONArray("images");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					final JSONObject object = array.optJSONObject(i);
					String sourceType = object.optString("type");
					if ("full".equals(sourceType)) {
						target.putExtra("publicLink", object.optString("source"));
					} else if ("album".equals(sourceType)) {
						target.putExtra("thumbnail", object.optString("source"));
					}
				}
			}
	}

	@Override
	protected InputStream readImpl(SEFile file, long offset) throws SEException {
		InputStream result = null;
		// A file with no source extra, such as a folder, gets a logged warning and a null stream
		// instead of an exception.
		String downloadLink = file.getExtra("source", null);
		if (downloadLink == null) {
			SELog.w("Source link is null. " , file);
		} else {
			try {
				// The offset goes to the download call, so a read can start mid-file; this matches
				// isStreamSkippingSupported returning true.
				LiveDownloadOperation op = mClient.download(downloadLink, offset);
				result = op.getStream();
			} catch (Exception e) {
				throw SEException.wrap(e);
			}
		}
		return result;
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		InputStream result = null;
		// Same pattern as readImpl, but with the thumbnail link and always from the start.
		String downloadLink = file.getExtra("thumbnail", null);
		if (downloadLink == null) {
			SELog.w("Thumbnail link is null. " , file);
		} else {
			try {
				LiveDownloadOperation op = mClient.download(downloadLink);
				result = op.getStream();
			} catch (Exception e) {
				throw SEException.wrap(e);
			}
		}
		return result;
	}

	@Override
	protected boolean writeImpl(SEInputStream stream, SEFile target, boolean overwrite) throws SEException {
		try {
			// Uploads into the target's parent id; the query parameter asks the service to keep
			// photos at full size, and the overwrite flag picks the OverwriteOption.
			LiveOperation uploadOperation = mClient.upload(target.getParentId() + "?downsize_photo_uploads=false", target.getName(), stream, stream.length(), overwrite ? OverwriteOption.Overwrite : OverwriteOption.DoNotOverwrite);
			JSONObject response = uploadOperation.getResult();
			// False means the item already exists; any other error has already been thrown by
			// validateResponse.
			if (validateResponse(response)) {
				String id = checkIdAndGet(response);
				// The upload reply is used only for its id; the full item is fetched again so fill
				// gets every field, including source and updated_time.
				response = getFullFileObject(id);
				fill(target, response);
				return true;
			} else {
				return false;
			}
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected boolean mkdirImpl(SEFile directory) throws SEException {
		JSONObject body = new JSONObject();
		try {
			// POSTing {"name": ...} to the parent id creates the folder, and the reply is the new
			// item, so it is filled directly without a second GET.
			body.put("name", directory.getName());
			JSONObject response = mClient.post(directory.getParentId(), body).getResult();
			if (validateResponse(response)) {
				fill(directory, response);
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			// A failure to build the JSON body is reported as an application-side error, not a
			// network one.
			throw SEException.invalidApplicationOperation(e);
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		// An empty file is a zero-length upload that never overwrites, so an existing file makes
		// this return false.
		return writeImpl(SEInputStream.emptyStream(), file, false);
	}

	private JSONObject getFullFileObject(String id) throws LiveOperationException {
		return mClient.get(id).getResult();
	}

	private String checkIdAndGet(JSONObject json) throws SEException {
		String id = json.optString("id");
		if (id == null) {
			throw new SEException("No id in JSON object");
		}
		return id;
	}

	/**
	 * Returns true on success, false when the error code is resource_already_exists, and throws
	 * for every other error; a successful reply also goes through checkIdAndGet.
	 */
	private boolean validateResponse(JSONObject response) throws SEException {
		if (response.has("error")) {
			JSONObject error = response.optJSONObject("error");
			String message = error.optString("message");
			if ("resource_already_exists".equals(error.optString("code"))) {
				return false;
			} else {
				throw new SEException(message);
			}
		} else {
			checkIdAndGet(response);
			return true;
		}
	}

	@Override
	protected boolean copyImpl(SEFile source, SEFile target, boolean autoRename) throws SEException {
		try {
			// The copy sends the source identity and the destination parent id; the new copy is
			// then fetched by id, so target gets the copy's own id and fields.
			JSONObject response = mClient.copy(source.getIdentity(), target.getParentId()).getResult();
			if (validateResponse(response)) {
				String id = checkIdAndGet(response);
				response = getFullFileObject(id);
				fill(target, response);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected boolean moveImpl(SEFile source, SEFile target, boolean autoRename) throws SEException {
		try {
			JSONObject response = mClient.move(source.getIdentity(), target.getParentId()).getResult();
			if (validateResponse(response)) {
				// The moved item is not fetched again: target takes the id from the reply and
				// keeps the source's size and timestamp.
				target.setId(checkIdAndGet(response)).setSize(source.getSize()).setTimestamp(source.getTimestamp());
				return true;
			} else {
				return false;
			}
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected boolean renameImpl(SEFile source, SEFile dest) throws SEException {
		try {
			JSONObject body = new JSONObject();
			body.put("name", dest.getName());
			// The rename is a PUT of the new name on the source item; only source's id is updated
			// from the reply, and dest is not filled.
			JSONObject response = mClient.put(source.getIdentity(), body).getResult();
			if (validateResponse(response)) {
				String id = checkIdAndGet(response);
				source.setId(id);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		try {
			// Errors in the reply body are reported as exceptions.
			JSONObject response = mClient.delete(file.getIdentity()).getResult();
			// A null reply counts as success; only an "error" object in the body is reported.
			if (response != null && response.has("error")) {
				throw new SEException(response.optJSONObject("error").optString("message"));
			}
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	protected SEFile getFileInstanceImpl(String path, SEFile parent) throws SEException {
		// Only the path is set, with no remote lookup, so the id and type stay unknown until the
		// file is listed or filled.
		return new SEFile().setPathAndName(path);
	}

	@Override
	public void onIterrupt() {
	}

	@Override
	protected Quota getQuotaImpl(String path) throws SEException {
		try {
			// The path argument is not used; the quota always comes from the account-wide
			// endpoint.
			JSONObject response = mClient.get("me/skydrive/quota").getResult();
			long quota = response.optLong("quota", 0);
			long free = response.optLong("available", 0);
			// Used space is derived from the two fields, e.g. quota 5000 and available 1200 give
			// used 3800; a missing field counts as 0.
			long used = quota - free;
			return new Quota(quota, used);
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}

	@Override
	public boolean isStreamSkippingSupported() {
		return true;
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk resultsChunk) throws SEException {
		//TODO Not implemented
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		//TODO Not implemented
		return false;
	}

	@Override
	public LocationType getLocationType() {
		return LocationType.NETWORK;
	}

	@Override
	public boolean isLocked() {
		//TODO Not implemented
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {
		//TODO Not implemented
	}

	@Override
	public boolean isCacheEnabled() {
		return true;
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		//TODO Not implemented
		return null;
	}

	@Override
	public boolean isFeatureSupported(int featureId) {
		return true;
	}

	@Override
	public String getPublicUrl(SEFile file) throws SEException {
		try {
			// Asks the service for the item's read-only sharing link; if the reply has no "link",
			// an empty string is returned.
			return mClient.get(file.getIdentity() + "/shared_read_link").getResult().optString("link");
		} catch (LiveOperationException e) {
			throw SEException.wrap(e);
		}
	}
}
