// Stand-in for the Live SDK for Android, not the real one: calls of the Live Connect REST API (v5)
// with the session's access token, through the given HttpClient (httpclient relocated to
// ch.boye.httpclientandroidlib). Paths are relative to Config.getApiUri() unless they are full
// URLs. Replies come back with status 200 (suppress_response_codes), errors as an "error" object
// in the result.
package com.microsoft.live;

import android.net.Uri;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Executor;

public class LiveConnectClient {

	private final LiveConnectSession mSession;
	private final HttpClient mClient;

	public LiveConnectClient(LiveConnectSession session, HttpClient client) {
		mSession = session;
		mClient = client;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		return call(new HttpGet(apiUrl(path)));
	}

	public LiveOperation delete(String path) throws LiveOperationException {
		return call(new HttpDelete(apiUrl(path)));
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		return call(withJson(new HttpPost(apiUrl(path)), body));
	}

	public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
		return call(withJson(new HttpPut(apiUrl(path)), body));
	}

	/** Copies the object at path into the folder destination. */
	public LiveOperation copy(String path, String destination) throws LiveOperationException {
		return call(withJson(new Custom("COPY", apiUrl(path)), destination(destination)));
	}

	/** Moves the object at path into the folder destination. */
	public LiveOperation move(String path, String destination) throws LiveOperationException {
		return call(withJson(new Custom("MOVE", apiUrl(path)), destination(destination)));
	}

	/**
	 * Uploads the stream as filename into the folder at path (which may carry a query), PUT to
	 * path/files/filename.
	 */
	public LiveOperation upload(String path, String filename, InputStream input, long length, OverwriteOption option)
			throws LiveOperationException {
		String query = null;
		int q = path.indexOf('?');
		if (q >= 0) {
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		String target = path + "/files/" + Uri.encode(filename) + (query != null ? "?" + query : "");
		HttpPut request = new HttpPut(addQuery(apiUrl(target), "overwrite=" + option.queryValue));
		request.setEntity(new InputStreamEntity(input, length));
		return call(request);
	}

	public LiveDownloadOperation download(String path) throws LiveOperationException {
		return download(path, 0);
	}

	/** The content at path (usually a file's "source" link) from byte offset on. */
	public LiveDownloadOperation download(String path, long offset) throws LiveOperationException {
		HttpGet request = new HttpGet(resolve(path));
		if (offset > 0) {
			request.setHeader("Range", "bytes=" + offset + "-");
		}
		HttpResponse response = send(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		try {
			if (status / 100 != 2) {
				String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
				throw new LiveOperationException("Download failed with HTTP " + status + ": " + body);
			}
			return new LiveDownloadOperation(entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent());
		} catch (IOException e) {
			throw new LiveOperationException("Download failed: " + e.getMessage(), e);
		}
	}

	/** get(path) in the background; the listener hears the end on the calling thread. */
	public LiveOperation getAsync(final String path, final LiveOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		final Executor deliver = Dispatch.toCaller();
		Dispatch.background(() -> {
			try {
				operation.setResult(get(path).getResult());
				deliver.execute(() -> listener.onComplete(operation));
			} catch (final LiveOperationException e) {
				deliver.execute(() -> listener.onError(e, operation));
			}
		});
		return operation;
	}

	private static JSONObject destination(String destination) throws LiveOperationException {
		try {
			return new JSONObject().put("destination", destination);
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	private static HttpUriRequest withJson(HttpEntityEnclosingRequestBase request, JSONObject body) {
		request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		return request;
	}

	private static String resolve(String path) {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		String base = Config.INSTANCE.getApiUri().toString();
		return (base.endsWith("/") ? base : base + "/") + (path.startsWith("/") ? path.substring(1) : path);
	}

	private static String apiUrl(String path) {
		return addQuery(resolve(path), "suppress_response_codes=true&suppress_redirects=true");
	}

	private static String addQuery(String url, String query) {
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	private HttpResponse send(HttpUriRequest request) throws LiveOperationException {
		request.setHeader("Authorization", "Bearer " + mSession.getAccessToken());
		try {
			return mClient.execute(request);
		} catch (IOException e) {
			throw new LiveOperationException("Request failed: " + e.getMessage(), e);
		}
	}

	/** The reply as JSON; an empty body gives an empty object. */
	private LiveOperation call(HttpUriRequest request) throws LiveOperationException {
		HttpResponse response = send(request);
		String body;
		try {
			HttpEntity entity = response.getEntity();
			body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new LiveOperationException("Reading the reply failed: " + e.getMessage(), e);
		}
		LiveOperation operation = new LiveOperation();
		try {
			operation.setResult(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
		} catch (JSONException e) {
			throw new LiveOperationException("The reply is not JSON: " + body, e);
		}
		return operation;
	}

	/** A request with a body and a method of its own (COPY, MOVE). */
	private static class Custom extends HttpEntityEnclosingRequestBase {
		private final String mMethod;

		Custom(String method, String url) {
			mMethod = method;
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return mMethod;
		}
	}
}
