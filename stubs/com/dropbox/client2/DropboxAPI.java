// Stand-in for the Dropbox Android SDK 1.x, not the real one: the calls of the Dropbox REST API
// v1 that the app makes, sent with the session's HttpClient (httpclient relocated to
// ch.boye.httpclientandroidlib). The hosts come from the system properties dropbox.api.host and
// dropbox.content.host (a host, or a base URL such as http://127.0.0.1:8080), defaulting to
// Dropbox's own.
package com.dropbox.client2;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

	public static final int VERSION = 1;

	private static final String API_HOST = System.getProperty("dropbox.api.host", "api.dropbox.com");
	private static final String CONTENT_HOST = System.getProperty("dropbox.content.host", "api-content.dropbox.com");
	/** With an OAuth2 token the server picks the root (whole Dropbox or app folder) itself. */
	private static final String ROOT = "auto";

	protected final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public static class Account {
		public final String displayName;
		/** Bytes: the account's quota, used by own files, used by shared folders. */
		public final long quota;
		public final long quotaNormal;
		public final long quotaShared;

		Account(JSONObject json) {
			displayName = json.optString("display_name");
			JSONObject quotaInfo = json.optJSONObject("quota_info");
			if (quotaInfo == null) {
				quotaInfo = new JSONObject();
			}
			quota = quotaInfo.optLong("quota");
			quotaNormal = quotaInfo.optLong("normal");
			quotaShared = quotaInfo.optLong("shared");
		}
	}

	/** Metadata of a file or folder. */
	public static class Entry {
		public long bytes;
		public boolean isDir;
		/** v1 date text (see RESTUtility.parseDate), null when the server sent none. */
		public String modified;
		public String path;
		public boolean isDeleted;
		/** The folder's children when listed, else null. */
		public List<Entry> contents;

		Entry(JSONObject json) {
			bytes = json.optLong("bytes");
			isDir = json.optBoolean("is_dir");
			modified = json.has("modified") ? json.optString("modified") : null;
			path = json.optString("path");
			isDeleted = json.optBoolean("is_deleted");
			JSONArray children = json.optJSONArray("contents");
			if (children != null) {
				contents = new ArrayList<>();
				for (int i = 0; i < children.length(); i++) {
					JSONObject child = children.optJSONObject(i);
					if (child != null) {
						contents.add(new Entry(child));
					}
				}
			}
		}

		/** The last path segment; "" for the root. */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/** The path of the folder holding this entry: "/a" for "/a/b", "/" for "/a", "" for the root. */
		public String parentPath() {
			int index = path.lastIndexOf('/');
			if (path.equals("/") || index < 0) {
				return "";
			}
			return index == 0 ? "/" : path.substring(0, index);
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(JSONObject json) {
			url = json.optString("url", null);
		}
	}

	public enum ThumbSize {
		BESTFIT_480x320("480x320_bestfit");

		final String size;

		ThumbSize(String size) {
			this.size = size;
		}
	}

	public enum ThumbFormat {
		JPEG
	}

	/** A prepared upload; upload() sends it. */
	public interface UploadRequest {
		Entry upload() throws DropboxException;
	}

	public Account accountInfo() throws DropboxException {
		return new Account(toJson(execute(new HttpGet(url(API_HOST, "/account/info", null)))));
	}

	/**
	 * Metadata of path; with list the folder's children (at most fileLimit, 25000 when 0 or
	 * less) come in contents. hash and rev may be null.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		if (fileLimit <= 0) {
			fileLimit = 25000;
		}
		String[] params = {"file_limit", String.valueOf(fileLimit), "hash", hash, "list", String.valueOf(list), "rev", rev};
		return new Entry(toJson(execute(new HttpGet(url(API_HOST, "/metadata/" + ROOT + path, params)))));
	}

	/** The file's content from byte offset on; rev null for the latest revision. */
	public InputStream getFileStream(String path, String rev, long offset) throws DropboxException {
		HttpGet request = new HttpGet(url(CONTENT_HOST, "/files/" + ROOT + path, new String[]{"rev", rev}));
		if (offset > 0) {
			request.setHeader("Range", "bytes=" + offset + "-");
		}
		return content(execute(request));
	}

	public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
		String[] params = {"size", size.size, "format", format.name()};
		return content(execute(new HttpGet(url(CONTENT_HOST, "/thumbnails/" + ROOT + path, params))));
	}

	public Entry putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		return putFileRequest(path, in, length, parentRev, listener).upload();
	}

	/** Upload that does not replace: the server keeps both files, unless parentRev names the one replaced. */
	public UploadRequest putFileRequest(String path, InputStream in, long length, String parentRev,
			ProgressListener listener) {
		return putRequest(path, in, length, new String[]{"overwrite", "false", "parent_rev", parentRev}, listener);
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream in, long length, ProgressListener listener) {
		return putRequest(path, in, length, new String[]{"overwrite", "true"}, listener);
	}

	public Entry createFolder(String path) throws DropboxException {
		return fileOp("create_folder", new String[]{"root", ROOT, "path", path});
	}

	public Entry copy(String fromPath, String toPath) throws DropboxException {
		return fileOp("copy", new String[]{"root", ROOT, "from_path", fromPath, "to_path", toPath});
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		return fileOp("move", new String[]{"root", ROOT, "from_path", fromPath, "to_path", toPath});
	}

	public void delete(String path) throws DropboxException {
		fileOp("delete", new String[]{"root", ROOT, "path", path});
	}

	/** Entries under path whose names contain query; at most fileLimit (1000 when 0 or less). */
	public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
		if (fileLimit <= 0) {
			fileLimit = 1000;
		}
		String[] params = {"query", query, "file_limit", String.valueOf(fileLimit), "include_deleted", String.valueOf(includeDeleted)};
		String body = toText(execute(new HttpGet(url(API_HOST, "/search/" + ROOT + path, params))));
		try {
			JSONArray array = new JSONArray(body);
			List<Entry> result = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				result.add(new Entry(array.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			throw new DropboxParseException("Not a list of entries: " + body);
		}
	}

	/** A public link to path. */
	public DropboxLink share(String path) throws DropboxException {
		return new DropboxLink(toJson(execute(new HttpPost(url(API_HOST, "/shares/" + ROOT + path, null)))));
	}

	private Entry fileOp(String op, String[] params) throws DropboxException {
		return new Entry(toJson(execute(new HttpPost(url(API_HOST, "/fileops/" + op, params)))));
	}

	private UploadRequest putRequest(String path, final InputStream in, final long length, String[] params,
			final ProgressListener listener) {
		final String url = url(CONTENT_HOST, "/files_put/" + ROOT + path, params);
		return new UploadRequest() {
			@Override
			public Entry upload() throws DropboxException {
				HttpPut request = new HttpPut(url);
				InputStream body = listener == null ? in : new FilterInputStream(in) {
					long mSent;

					@Override
					public int read() throws IOException {
						int b = super.read();
						if (b >= 0) {
							listener.onProgress(++mSent, length);
						}
						return b;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						if (n > 0) {
							mSent += n;
							listener.onProgress(mSent, length);
						}
						return n;
					}
				};
				request.setEntity(new InputStreamEntity(body, length));
				return new Entry(toJson(execute(request)));
			}
		};
	}

	private static String url(String host, String target, String[] params) {
		return RESTUtility.buildURL(host, VERSION, target, params);
	}

	/** Sends the signed request; 401 throws DropboxUnlinkedException, other non-2xx DropboxServerException. */
	private HttpResponse execute(HttpUriRequest request) throws DropboxException {
		session.sign(request);
		HttpResponse response;
		try {
			response = session.getHttpClient().execute(request);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		int status = response.getStatusLine().getStatusCode();
		if (status / 100 != 2) {
			String body = toText(response);
			String reason = body;
			try {
				reason = new JSONObject(body).optString("error", body);
			} catch (JSONException e) {
				// not JSON: the body text is the reason
			}
			if (status == 401) {
				throw new DropboxUnlinkedException(reason);
			}
			throw new DropboxServerException(status, reason);
		}
		return response;
	}

	private static InputStream content(HttpResponse response) throws DropboxException {
		HttpEntity entity = response.getEntity();
		try {
			return entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	private static String toText(HttpResponse response) throws DropboxException {
		try {
			HttpEntity entity = response.getEntity();
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	private static JSONObject toJson(HttpResponse response) throws DropboxException {
		String body = toText(response);
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new DropboxParseException("Not a JSON object: " + body);
		}
	}
}
