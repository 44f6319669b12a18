/*
 * Wraps the Copy cloud storage REST API: each public method builds a URL from a CopyConst endpoint
 * plus an encoded path and hands the request to executeRequest or download. Both first sign the
 * request with the OAuth consumer and then send it through the HttpClient, and both treat any 2xx
 * status as success. executeRequest parses a JSON body with Gson into the requested model class,
 * or turns a failed response into a CopyException that carries the server's ApiError. download
 * instead returns the raw body stream. Transport, parsing and signing failures all surface as
 * HttpException types.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib;

import android.net.Uri;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.velvatra.superexplorer2.common.exceptions.HttpClientException;
import com.velvatra.superexplorer2.common.exceptions.HttpCriticalException;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.HttpParseException;
import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.ApiError;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.Entry;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.UploadResult;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.User;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.androidhttp.AndroidHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public class CopyAPI {

	/**
	 * HTTP client obtained from HttpClientHolder and used for every request.
	 */
	private HttpClient client;
	/**
	 * Reused by executeRequest to parse successful bodies into model classes.
	 */
	private Gson gson;

	/**
	 * Signs every outgoing request in sign.
	 */
	private OAuthConsumer consumer;

	public CopyAPI(String accessToken, String accessSecret) {
		// Delegates first because the consumer field is only assigned in the other constructor, so
		// setTokenWithSecret must run after it.
		this(new AndroidHttpOAuthConsumer("YOUR_COPY_CONSUMER_KEY",
				"YOUR_COPY_CONSUMER_SECRET"));
		consumer.setTokenWithSecret(accessToken, accessSecret);
	}

	public CopyAPI(OAuthConsumer consumer) {
		this.consumer = consumer;
		client = HttpClientHolder.getClient();
		gson = new Gson();
	}

	public User getUser() throws HttpException {
		return executeRequest(new HttpGet(CopyConst.USER), User.class);
	}

	/**
	 * The returned Entry's children hold the listing of the folder at path.
	 */
	public Entry listContent(String path) throws HttpException {
		String url = appendPath(CopyConst.LIST, path);
		return executeRequest(new HttpGet(url), Entry.class);
	}

	public InputStream downloadFile(String path, long offset)
			throws HttpException {
		path = appendPath(CopyConst.FILES, path);
		return download(path, offset);
	}

	public InputStream downloadThumbnail(String path) throws HttpException {
		// The size=128 query asks for a 128-sized thumbnail, and offset 0 means no Range header is
		// sent.
		String url = appendPath(CopyConst.THUMB, path) + "?size=128";
		return download(url, 0);
	}

	public Entry upload(SEInputStream is, String path) throws HttpException {
		// The POST goes to the parent folder's URL, while the file's own name travels as the
		// filename of the multipart part named "file".
		String _url = Utils.getParentPath(path);
		String url = appendPath(CopyConst.FILES, _url);
		HttpPost post = new HttpPost(url);
		String name = Utils.getNameFromPath(path);
		HttpEntity entity = MultipartEntityBuilder
				.create()
				.addBinaryBody("file", is,
						ContentType.DEFAULT_BINARY, name).build();
		post.setEntity(entity);
		UploadResult result = executeRequest(post, UploadResult.class);
		// Only the first entry of the reply's objects array is returned.
		return result.getObjects()[0];
	}

	public void delete(String path) throws HttpException {
		String url = appendPath(CopyConst.FILES, path);
		// A null model means no body is parsed and null comes back.
		executeRequest(new HttpDelete(url), null);
	}

	/**
	 * The item stays at its URL and only gets the new name, which is URL-encoded into the name
	 * query parameter.
	 */
	public void rename(String from, String to) throws HttpException {
		String url = appendPath(CopyConst.FILES, from) + "?name="
				+ Uri.encode(to);
		executeRequest(new HttpPut(url), null);
	}

	public void move(String from, String to) throws HttpException {
		from = appendPath(CopyConst.FILES, from);
		// Unlike rename, the target goes in the path query parameter.
		String url = from + "?path=" + Uri.encode(to);
		executeRequest(new HttpPut(url), null);
	}

	public Entry mkdir(String path) throws HttpException {
		String url = appendPath(CopyConst.FILES, path);
		// A bodiless POST to the folder's own URL creates it, and the reply is parsed as an Entry.
		return executeRequest(new HttpPost(url), Entry.class);
	}

	/**
	 * The caller owns the returned stream and must close it, since the entity is not consumed
	 * here. Any 2xx counts as success, as in executeRequest: a ranged read gets 206.
	 */
	private InputStream download(String url, long offset) throws HttpException {
		HttpGet get = new HttpGet(url);
		try {
			sign(get);
			// A positive offset resumes the read, so offset 1024 sends "bytes=1024-" and asks for
			// byte 1024 to the end; 0 or less fetches the whole file.
			if (offset > 0)
				get.addHeader("Range", "bytes=" + offset + "-");
			HttpResponse resp = client.execute(get);
			if (!isResponseSuccessful(resp))
				throw new HttpResponseException(resp);
			return resp.getEntity().getContent();
		} catch (IOException e) {
			throw new HttpClientException(e);
		}
	}

	private <T> T executeRequest(HttpRequestBase r, Class<T> model)
			throws HttpException {
		HttpResponse response = null;
		try {
			sign(r);
			response = client.execute(r);
			if (!isResponseSuccessful(response)) {
				ApiError apiError = readApiError(response);
				throw new CopyException(response, apiError);
			}
			if (null != model) {
				InputStream stream = response.getEntity().getContent();
				final InputStreamReader isr = new InputStreamReader(stream);
				// Gson reads the whole body here, before the finally block consumes the entity.
				final T d = gson.fromJson(isr, model);
				return d;
			}

		} catch (IOException e) {
			throw new HttpClientException(e);
		} catch (JsonParseException e) {
			throw new HttpParseException(e);
		} catch (Throwable t) {
			if (t instanceof HttpException) {
				throw (HttpException) t;
			}
			throw new HttpCriticalException(t);
		} finally {
			// Releasing the entity on every path, success or failure, frees the response's
			// connection.
			if (response != null)
				EntityUtils.consumeQuietly(response.getEntity());
		}
		return null;
	}

	private boolean isResponseSuccessful(HttpResponse response) {
		// Integer division keeps only the status class, so 204/100 is 2 and counts as success,
		// while 304/100 is 3 and does not.
		return response.getStatusLine().getStatusCode() / 100 == 2;
	}

	private String appendPath(String url, String path) {
		// "/" stands for the root and adds nothing; other paths must start with "/" because the
		// endpoints have no trailing slash. Slashes are kept and other characters are
		// percent-encoded, so "/My Docs/a.txt" becomes "/My%20Docs/a.txt".
		if (!path.equals("/"))
			url += Uri.encode(path, "/");
		return url;
	}

	private void sign(HttpRequestBase request) throws HttpException {
		// setHeader replaces any earlier value rather than adding another.
		request.setHeader("X-Api-Version", "1");
		request.setHeader("Accept", "application/json");
		request.setHeader("User-Agent", "SolidExplorer Android AppVersion/1.5");
		try {
			consumer.sign(request);
		} catch (OAuthMessageSignerException e) {
			throw new HttpException(e.getMessage(), e);
		} catch (OAuthExpectationFailedException e) {
			throw new HttpException(e.getMessage(), e);
		} catch (OAuthCommunicationException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}

	private static ApiError readApiError(HttpResponse response)
			throws IOException {
		InputStreamReader r = new InputStreamReader(response.getEntity()
				.getContent());
		// A fresh Gson is used because this method is static and cannot reach the instance field.
		ApiError apiError = new Gson().fromJson(r, ApiError.class);
		r.close();
		return apiError;
	}
}
