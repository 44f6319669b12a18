/*
 * Talks to the SugarSync REST API over HTTP, sending XML request bodies built from escaped
 * templates and reading XML responses into the model classes with Simple XML. The refresh token
 * passed to the constructor is exchanged for an access token on demand: requests sent through
 * executeRequest get their headers from prepareRequest, which calls getValidAccessToken and
 * re-authorizes when the cached token is missing or expired. executeRequest throws on an
 * unsuccessful status and releases the response body unless the caller asks to read it. Resources
 * are addressed by the full URLs that the service returns in Location headers and listings.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.velvatra.superexplorer2.common.exceptions.HttpClientException;
import com.velvatra.superexplorer2.common.exceptions.HttpCriticalException;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.HttpParseException;
import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;

public class SugarSync {

	private static final String USER_AGENT = "Super Explorer/1.4.3";
	/** Setting sugarsync.base.url (e.g. http://127.0.0.1:8080): the API host, SugarSync's by default. */
	private static final String API_URL = System.getProperty("sugarsync.base.url", "https://api.sugarsync.com");
	private static final String APP_AUTH_REFRESH_TOKEN_API_URL = API_URL + "/app-authorization";
	private static final String AUTH_ACCESS_TOKEN_API_URL = API_URL + "/authorization";
	private static final String USER_INFO_API_URL = API_URL + "/user";
	
	/**
	 * getRefreshToken fills this with the username and password, and both values are XML-escaped
	 * first.
	 */
	private static final String APP_AUTH_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><appAuthorization>" +
		"<username>%s</username>" +
		"<password>%s</password>" +
		"<application>YOUR_APPLICATION_ID</application>" +
		"<accessKeyId>YOUR_ACCESS_KEY_ID</accessKeyId>" +
		"<privateAccessKey>YOUR_PRIVATE_ACCESS_KEY</privateAccessKey>" +
		"</appAuthorization>";
	
	private static final String APP_ACCESS_TOKEN_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><tokenAuthRequest>" +
		"<refreshToken>%s</refreshToken>" +
		"<accessKeyId>YOUR_ACCESS_KEY_ID</accessKeyId>" +
		"<privateAccessKey>YOUR_PRIVATE_ACCESS_KEY</privateAccessKey>" +
		"</tokenAuthRequest>";
	
	/**
	 * Shared with AccessToken and parseDate. The trailing z reads offsets such as -0530, which is
	 * why both callers strip the colon from the service's text first.
	 */
	public static String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
	/**
	 * parseDate uses this to read service timestamps, and mkfile uses it to stamp lastModified
	 * with the current time.
	 */
	public static SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT);
	
	private static final String APP_MKDIR_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><folder>" +
		"<displayName>%s</displayName></folder>";
	
	private static final String APP_MKFILE_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
		"<file><displayName>%s</displayName><mediaType>%s</mediaType>" +
		"</file>";
	
	/**
	 * Takes four values in order: the element name, the display name, the parent reference, and
	 * the element name again for the closing tag.
	 */
	private static final String APP_UPDATE_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><%s>" +
		"<displayName>%s</displayName>" +
		"<parent>%s</parent>" +
		"</%s>";
	
	/**
	 * The ref value goes inside the source attribute; escapeXml also replaces quotes, which keeps
	 * that attribute intact.
	 */
	private static final String APP_COPY_REQUEST_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><fileCopy " +
		"source=\"%s\">" +
		"<displayName>%s</displayName>" +
		"</fileCopy>";
	
	/**
	 * Returns 0 when the text does not match TIME_FORMAT, so a failed parse looks like the epoch.
	 * The service writes offsets as +03:00, which the z pattern reads only without the colon.
	 */
	public static long parseDate(String value) {
		long mtime = 0;
		try {
			 mtime = TIME_FORMATTER.parse(value.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")).getTime();
		} catch (ParseException e) {
		}
		return mtime;
	}
	
	/**
	 * Set by getUser and returned by getLoggedUser; it stays null until getUser succeeds.
	 */
	private User user;
	private String refreshtoken;
	/**
	 * The cached access token, replaced by authorize. getValidAccessToken reuses it until isValid
	 * reports that it has expired.
	 */
	private AccessToken accesstoken;
	private HttpClient client;
	private Object lastUploaded;
	
	public SugarSync(String refreshToken) {
		this.refreshtoken = refreshToken;
		// Every request from this instance goes through the client obtained from HttpClientHolder.
		this.client = HttpClientHolder.getClient();
	}

	/**
	 * Get application refresh token
	 * @param username sugarsync username
	 * @param password sugarsync password
	 * @return refresh token
	 */
	public static String getRefreshToken(String username, String password) throws HttpException {
		HttpPost request = null;
		HttpResponse response = null;

		try {
			String requestBody = fillRequestTemplate(APP_AUTH_REQUEST_TEMPLATE, username, password);
			request = new HttpPost(APP_AUTH_REFRESH_TOKEN_API_URL);
			request.setEntity(new StringEntity(requestBody, "UTF-8"));
			request.setHeader("Content-Type", "application/xml");
			request.addHeader("User-Agent", USER_AGENT);
			// This is a static call, so it uses the holder's client directly and sends no
			// Authorization header.
			response = HttpClientHolder.getClient().execute(request);
			if (HttpClientHolder.isResponseSuccessful(response)) {
				// The refresh token is the URL in the Location header of the created
				// authorization, not anything in the response body.
				return response.getFirstHeader("Location").getValue();
			} else {
				throw new HttpResponseException(response);
			}
		} catch (IOException e) {
			throw new HttpClientException(e);
		} catch (HttpException e) {
			// Rethrown unchanged so that the HttpResponseException raised above is not wrapped by
			// the generic Exception handler below.
			throw e;
		} catch (Exception e) {
			throw new HttpCriticalException(e);
		} finally {
			// Nothing is read from the body, so it is always released.
			if (response != null) EntityUtils.consumeQuietly(response.getEntity());
		}
	}
	
	/**
	 * Retrieve sugarsync access token
	 * @param refreshToken application refresh token
	 * @return sugarsync access token
	 */
	public AccessToken authorize(String refreshToken) throws HttpException {
		HttpResponse response = null;
		try {
			// Headers are set by hand instead of through prepareRequest, because prepareRequest
			// calls getValidAccessToken, which calls this method, and using it here would recurse.
			final String requestBody = fillRequestTemplate(APP_ACCESS_TOKEN_REQUEST_TEMPLATE, refreshToken);
			final HttpPost request = new HttpPost(AUTH_ACCESS_TOKEN_API_URL);
			request.setEntity(new StringEntity(requestBody, "UTF-8"));
			request.addHeader("User-Agent", USER_AGENT);
			request.setHeader("Content-Type", "application/xml");
			response = client.execute(request);
			if (HttpClientHolder.isResponseSuccessful(response)) {
				// As with the refresh token, the access token is the Location header value; the
				// body only supplies the expiry and the user reference.
				final String accessToken = response.getFirstHeader("Location").getValue();
				Authorization auth = new Persister().read(Authorization.class, response.getEntity().getContent());
				accesstoken = new AccessToken(accessToken, auth.getExpiration(), auth.getUser());
				return accesstoken;
			} else {
				throw new HttpResponseException(response);
			}
		} catch (IOException e) {
			throw new HttpClientException(e);
		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			// PersistenceException means the body did not match Authorization and becomes
			// HttpParseException; any other failure becomes HttpCriticalException.
			if (e instanceof PersistenceException) {
				throw new HttpParseException(e);
			} else {
				throw new HttpCriticalException(e);
			}
		} finally {
			// On success the Persister has already read the body, so only failed responses are
			// drained here.
			if (response != null && !HttpClientHolder.isResponseSuccessful(response)) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
	
	public User getUser() throws HttpException {
		HttpResponse response = null;
		try {
			HttpGet http = new HttpGet(USER_INFO_API_URL);
			// Passing false keeps the body open for the Persister; the finally block releases it
			// afterwards.
			response = executeRequest(http, false);
			// A non-strict read skips elements that User does not declare, and the result is
			// cached for getLoggedUser.
			user = new Persister().read(User.class, response.getEntity().getContent(), false);
			
			return user;
		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof PersistenceException) {
				throw new HttpParseException(e);
			} else {
				throw new HttpCriticalException(e);
			}
		} finally {
			if (response != null) EntityUtils.consumeQuietly(response.getEntity());
		}
	}
	
	public CollectionContents listContents(String coll) throws HttpException {
		// Accepts either a collection reference or its contents URL; "/contents" is appended only
		// when it is missing, so it is never doubled.
		if (!coll.endsWith("/contents")) coll += "/contents";
		CollectionContents contents = list(coll, 0);
		// Each later page is requested with ?start= set to the current end value, and merge moves
		// end and hasMore forward until a merged page reports hasMore false.
		while (contents.getHasMore()) {
			contents.merge(list(coll, contents.getEnd()));
		}

		return contents;
	}
	
	private CollectionContents list(String coll, int start) throws HttpException {
		HttpResponse response = null;
		
		try {
			// Start 0 sends no parameter. The parameter is appended with "?", so coll must not
			// already carry a query string.
			if (start > 0) {
				coll += "?start=" + start;
			}
			HttpGet get = new HttpGet(coll);
			response = executeRequest(get, false);
			return new Persister().read(CollectionContents.class, response.getEntity().getContent(), false);
		} catch (Exception e) {
			// Every failure, including an unsuccessful status from executeRequest, reaches the
			// caller as a plain HttpException with the original as its cause.
			throw new HttpException(e.getMessage(), e);
		} finally {
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
	
	public ReceivedShares listShares(String shares) throws HttpException {
		HttpGet request = null;
		HttpResponse response = null;
		
		try {
			request = new HttpGet(shares);
			response = executeRequest(request, false);
			return new Persister().read(ReceivedShares.class, response.getEntity().getContent(), false);
		} catch (Exception e) {
			// As in list, all failures are wrapped in a plain HttpException.
			throw new HttpException(e.getMessage(), e);
		} finally {
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
	
	public Collection mkdir(String path, String displayName) throws HttpException {
		HttpPost request = new HttpPost(path);
		// executeRequest runs prepareRequest again; setHeader replaces existing values, so no
		// header is duplicated.
		prepareRequest(request);
		request.setHeader("Content-Type", "application/xml");
		String xml;
		StringEntity entity;
		try {
			xml = fillRequestTemplate(APP_MKDIR_REQUEST_TEMPLATE, displayName);
			entity = new StringEntity(xml, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e.getMessage(), e);
		}
		request.setEntity(entity);
		// The default consume mode drains the body, because only the Location header is needed.
		HttpResponse response = executeRequest(request);
		Collection coll = new Collection();
		coll.setDisplayName(displayName);
		coll.setType("folder");
		coll.setRef(response.getFirstHeader("Location").getValue());
		// Built as the reference plus "/contents", the form that listContents expects.
		coll.setContents(coll.getRef() + "/contents");
		return coll;
	}
	
	public File mkfile(String path, String displayName) throws HttpException {
		HttpPost request = new HttpPost(path);
		// The media type sent to the service is looked up from the extension of the display name.
		String ext = Utils.getExtension(displayName, false);
		String mime = MimeTypes.getInstance().getType(ext);
		String xml;
		StringEntity entity;
		try {
			xml = fillRequestTemplate(APP_MKFILE_REQUEST_TEMPLATE, displayName, mime);
			entity = new StringEntity(xml, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e.getMessage(), e);
		}
		request.setEntity(entity);
		HttpResponse response = executeRequest(request);
		File file = new File();
		file.setDisplayName(displayName);
		file.setSize(0L);
		file.setRef(response.getFirstHeader("Location").getValue());
		// lastModified is the local current time, not a value returned by the server.
		file.setLastModified(TIME_FORMATTER.format(new Date()));
		return file;
	}
	
	public void delete(String ref) throws HttpException {
		HttpDelete request = new HttpDelete(ref);
		executeRequest(request);
	}
	
	public void update(String dest, String parent, String name) throws HttpException {
		String el;
		// The element is chosen by a substring match anywhere in dest: a reference containing
		// "file" gets a file element, and any other reference gets folder.
		if (dest.contains("file")) {
			el = "file";
		} else {
			el = "folder";
		}
		String xml = fillRequestTemplate(APP_UPDATE_REQUEST_TEMPLATE, el, name, parent, el);
		HttpPut request = new HttpPut(dest);
		StringEntity entity;
		try {
			entity = new StringEntity(xml, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e.getMessage(), e);
		}
		request.setEntity(entity);
		executeRequest(request);
	}
	
	public String copy(String dest, String ref, String name) throws HttpException {
		// ref fills the source attribute and name fills the display name of the copy; the method
		// returns the new copy's reference from Location.
		String xml = fillRequestTemplate(APP_COPY_REQUEST_TEMPLATE, ref, name);
		HttpPost request = new HttpPost(dest);
		StringEntity entity;
		try {
			entity = new StringEntity(xml, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e.getMessage(), e);
		}
		
		request.setEntity(entity);
		HttpResponse r = executeRequest(request);
		return r.getFirstHeader("Location").getValue();
	}
	
	public InputStream download(String ref) throws HttpException {
		return download(ref, 0);
	}
	
	public InputStream download(String ref, long rangeStart) throws HttpException {
		HttpGet request = new HttpGet(ref + "/data");
		// A positive offset resumes a download: rangeStart 1024 sends "bytes=1024-", which asks
		// for the data from byte 1024 to the end, while 0 sends no header and fetches the whole
		// file.
		if (rangeStart > 0) {
			request.addHeader("Range", "bytes=" + rangeStart + "-");
		}
		// The body is left open here; the caller owns the returned stream and nothing in this
		// class releases that response.
		HttpResponse response = executeRequest(request, false);
		try {
			return response.getEntity().getContent();
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}
	
	public File upload(String path, String displayName, SEInputStream is) throws HttpException {
		// Uploading takes two requests: mkfile creates the file entry and yields its reference,
		// then the bytes are PUT to that reference plus "/data".
		File file = mkfile(path, displayName);
		HttpPut request = new HttpPut(file.getRef() + "/data");
		// is.length() becomes the entity length that the client sends with the data.
		request.setEntity(new InputStreamEntity(is, is.length()));
		executeRequest(request);
		file.setSize(is.length());
		return file;
	}
	
	private HttpResponse executeRequest(HttpRequestBase request) throws HttpException {
		return executeRequest(request, true);
	}
	
	private HttpResponse executeRequest(HttpRequestBase request, boolean consume) throws HttpException {
		HttpResponse response = null;

		try {
			// Authorization may run here first, and its HttpException passes straight to the
			// caller.
			prepareRequest(request);
			response = client.execute(request);
			if (!HttpClientHolder.isResponseSuccessful(response)) {
				// Thrown inside the try, so the finally block still drains this failed response
				// before the exception leaves the method.
				throw new HttpResponseException(response);
			}
		} catch (IOException e) {
			throw new HttpClientException(e);
		} finally {
			// The body is drained when the caller asked for that or when the status failed; a
			// caller passing false gets an undrained body only on success and must read and
			// release it.
			if (response != null && (consume || !HttpClientHolder.isResponseSuccessful(response))) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}

		// With consume true, the returned response still has its headers, such as Location, but
		// its body has already been used up.
		return response;
	}

	public Object getLastUploadedFile() {
		// Hands out the stored value once and clears it, so the next call returns null until the
		// field is set again.
		Object file = lastUploaded;
		lastUploaded = null;
		return file;
	}
	
	/**
	 * Fill an XML request template, escaping string values so they cannot alter the markup.
	 */
	private static String fillRequestTemplate(String template, Object... values) {
		Object[] escaped = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			// Only String values are escaped; other types pass through for String.format to
			// render.
			escaped[i] = values[i] instanceof String ? escapeXml((String) values[i]) : values[i];
		}
		// String.format throws MissingFormatArgumentException when fewer values than placeholders
		// are given, and it ignores extra values.
		return String.format(template, escaped);
	}
	
	private static String escapeXml(String value) {
		// "&" must be replaced first, or the entities added later would be escaped again; "a<b&c"
		// becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Prepare HTTP request to contain authorization token etc.
	 */
	private void prepareRequest(HttpRequest request) throws HttpException {
		// The header holds the bare token URL from the Location header, with no scheme prefix.
		request.setHeader("Authorization", getValidAccessToken());
		request.setHeader("User-Agent", USER_AGENT);
		// GET requests carry no body, so they get no Content-Type.
		if (!(request instanceof HttpGet)) {
			request.setHeader("Content-Type", "application/xml");
		}
	}
	
	private String getValidAccessToken() throws HttpException {
		// Without a refresh token, the request fails before any network call.
		if (refreshtoken == null) {
			throw new HttpException("Authorization has failed");
		}
		// A new token is requested only when none is cached or the cached one has expired;
		// otherwise the cached token is reused for every request.
		if (accesstoken == null || !accesstoken.isValid()) {
			accesstoken = authorize(refreshtoken);
		}
		if (accesstoken == null) {
			throw new HttpException("Authorization has failed");
		} else {
			return accesstoken.getToken();
		}
	}
	
	/**
	 * Returns the User cached by the last getUser call without any network access; it is null
	 * before that call.
	 */
	public User getLoggedUser() {
		return user;
	}
}
