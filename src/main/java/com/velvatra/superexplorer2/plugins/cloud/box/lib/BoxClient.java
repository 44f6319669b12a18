/*
 * Wraps the Box REST API for folder listing, search, file and folder changes, shared links,
 * uploads and downloads, and turns each operation into a request built with a Box URL. Every
 * instance method goes through sign, which refreshes the OAuth access token when the held auth
 * data reports it expired and then sets the bearer header, before passing the request to
 * executeRequest or executeDownload. Both executors send the request through the shared client
 * from HttpClientHolder, rewrite the host first if box.base.url is set, and map failures to
 * HttpException types. On a 401 they ask the listener for a stored refresh token and, if it
 * differs, re-sign and resend the request.
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.velvatra.superexplorer2.common.exceptions.HttpClientException;
import com.velvatra.superexplorer2.common.exceptions.HttpCriticalException;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.HttpParseException;
import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxAuthData;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxError;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxFolderContent;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxItem;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxUser;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.SELog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class BoxClient {

    /**
     * One shared Gson instance, used both to build JSON request bodies and to parse responses and
     * error bodies.
     */
    private static Gson gson = new Gson();

    /**
     * Setting box.base.url (e.g. http://127.0.0.1:8080): when set, it takes the place of the
     * scheme and host of every Box URL below; unset, Box's own hosts are used.
     */
    private static final String BASE_URL = System.getProperty("box.base.url");

    /**
     * Current tokens; both sign and onAuthDataInvalid replace it, so requests after a replacement
     * use the new data.
     */
    private BoxAuthData mAuthData;

    private String mClientId;

    private String mClientSecret;

    /**
     * Optional; without it, 401 responses are never retried and refreshed tokens are not reported.
     */
    private RefreshListener mListener;

    /**
     * Lets the owner persist tokens from refreshAccessToken and hand back the latest stored
     * refresh token when Box rejects the current one.
     */
    public interface RefreshListener {

        void onRefresh(BoxAuthData authData);

        String getStoredToken();
    }

    /**
     * Starts from a refresh token alone; sign gets a fresh access token whenever that auth data
     * reports itself expired.
     */
    public BoxClient(String refreshToken, String clientId, String clientSecret) {
        this(new BoxAuthData(refreshToken), clientId, clientSecret);
    }

    public BoxClient(BoxAuthData authData, String clientId, String clientSecret) {
        mAuthData = authData;
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public void setRefreshListener(RefreshListener listener) {
        mListener = listener;
    }

    /**
     * Switches to the stored refresh token if it differs from the current one.
     *
     * @return true if the auth data was replaced and the request may be retried
     */
    boolean onAuthDataInvalid() {
        // Returns true only when a listener exists, it returns a non-null token, and that token
        // differs from the current refresh token. A further 401 retry therefore happens only if
        // the stored token changes again.
        boolean reply = false;
        String token = mListener != null ? mListener.getStoredToken() : null;
        if (token != null && !mAuthData.getRefreshToken().equals(token)) {
            mAuthData = new BoxAuthData(token);
            reply = true;
        }
        return reply;
    }

    /**
     * Exchanges the code received from the authorization URL for the Box access and refresh token.
     *
     * @param code         Code received from the authorization URL parameters
     * @param clientId     Client id of the Box application
     * @param clientSecret Client secret of the Box application
     * @return BoxAuthData structure contains the access data which can be used to construct new client
     * @throws HttpException
     */
    public static BoxAuthData getAccessToken(String code, String clientId, String clientSecret) throws HttpException {
        // Static and passed a null client, so the request is unsigned and a 401 is never retried.
        // The three values go into the form body as given.
        HttpPost post = new HttpPost("https://www.box.com/api/oauth2/token");
        StringEntity entity = new StringEntity(String.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s", code, clientId, clientSecret), ContentType.APPLICATION_FORM_URLENCODED);
        post.setEntity(entity);
        return executeRequest(null, post, BoxAuthData.class);
    }

    /**
     * Passes this so that a 401 on the refresh itself can switch to the stored token. The listener
     * gets the new data before sign stores it in mAuthData.
     */
    private BoxAuthData refreshAccessToken() throws HttpException {
        HttpPost post = new HttpPost("https://www.box.com/api/oauth2/token");
        StringEntity entity = new StringEntity(String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s", mAuthData.getRefreshToken(), mClientId, mClientSecret), ContentType.APPLICATION_FORM_URLENCODED);
        post.setEntity(entity);
        BoxAuthData result = executeRequest(this, post, BoxAuthData.class);
        if (mListener != null) {
            mListener.onRefresh(result);
        }
        return result;
    }

    /**
     * Refresh must come before the header is set, or an expired access token would be sent.
     * setHeader replaces any earlier Authorization header, so retries can call this again on the
     * same request.
     */
    private void sign(HttpRequestBase request) throws HttpException {
        if (mAuthData.isExpired()) {
            mAuthData = refreshAccessToken();
        }
        request.setHeader("Authorization", "Bearer " + mAuthData.getAccessToken());
    }

    /**
     * Fetches pages of 100 until a page comes back empty or the collected count reaches
     * total_count. For a total of 250 the offsets are 0, 100 and 200, and after the third page 250
     * > 250 is false, so the loop stops. The empty-page check ends the loop even if total_count
     * overstates the entries.
     */
    public List<BoxItem> listContent(String id) throws HttpException {
        List<BoxItem> result = new ArrayList<>();
        BoxFolderContent folderContent;
        int offset = 0;
        do {
            folderContent = listContent(id, 100, offset);
            result.addAll(folderContent.getEntries());
            offset += 100;
        } while (!folderContent.getEntries().isEmpty() && folderContent.getTotalCount() > result.size());
        return result;
    }

    public BoxFolderContent listContent(String id, int limit, int offset) throws HttpException {
        // Requests only the listed fields, so the returned items carry no other attributes.
        String url = "https://api.box.com/2.0" + String.format("/folders/%s/items?limit=%d&offset=%d&fields=id,name,modified_at,size,parent,type", id, limit, offset);
        HttpGet get = new HttpGet(url);
        sign(get);
        return executeRequest(this, get, BoxFolderContent.class);
    }

    public BoxFolderContent search(String query, int limit, int offset) throws HttpException {
        // query comes URL-encoded, with any range clauses as "&key=value" parameters after it
        String url = "https://api.box.com/2.0" + String.format("/search?query=%s&limit=%d&offset=%d", query, limit, offset);
        HttpGet get = new HttpGet(url);
        sign(get);
        return executeRequest(this, get, BoxFolderContent.class);
    }

    /**
     * gson.toJson quotes and escapes both values as JSON strings, so a name like a"b is sent as
     * "a\"b" and the parent id is sent as a string.
     */
    public BoxItem mkdir(String pid, String name) throws HttpException {
        HttpPost post = new HttpPost("https://api.box.com/2.0/folders");
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("{\"name\":%s, \"parent\": {\"id\": %s}}", gson.toJson(name), gson.toJson(pid)), "utf-8");
        } catch (UnsupportedCharsetException e) {
            SELog.e(e);
        }
        post.setEntity(entity);
        sign(post);
        return executeRequest(this, post, BoxItem.class);
    }

    public BoxItem renameFolder(String id, String name) throws HttpException {
        return rename(id, name, "/folders");
    }

    public BoxItem renameFile(String id, String name) throws HttpException {
        return rename(id, name, "/files");
    }

    /**
     * type is "/folders" or "/files", and it selects the endpoint path along with the id.
     */
    private BoxItem rename(String id, String name, String type) throws HttpException {
        HttpPut put = new HttpPut("https://api.box.com/2.0" + type + "/" + id);
        try {
            StringEntity entity = new StringEntity(String.format("{\"name\":%s}", gson.toJson(name)), "utf-8");
            put.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            SELog.e(e);
        }
        sign(put);
        return executeRequest(this, put, BoxItem.class);
    }

    public BoxItem moveFolder(String id, String pid, String name) throws HttpException {
        return move(id, pid, name, "/folders");
    }

    public BoxItem moveFile(String id, String pid, String name) throws HttpException {
        return move(id, pid, name, "/files");
    }

    /**
     * Move is a PUT on the item that sets a new parent and a name together, so a rename can happen
     * in the same call.
     */
    private BoxItem move(String id, String pid, String name, String type) throws HttpException {
        HttpPut put = new HttpPut("https://api.box.com/2.0" + type + "/" + id);
        try {
            StringEntity entity = new StringEntity(String.format("{\"name\":%s, \"parent\": {\"id\": %s}}", gson.toJson(name), gson.toJson(pid)), "utf-8");
            put.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            SELog.e(e);
        }
        sign(put);
        return executeRequest(this, put, BoxItem.class);
    }

    public void deleteFile(final String id) throws HttpException {
        delete(id, "/files");
    }

    public void deleteFolder(final String id) throws HttpException {
        delete(id, "/folders");
    }

    /**
     * A null tClass makes executeRequest skip parsing the body, so only the status decides
     * success.
     */
    private void delete(String id, String type) throws HttpException {
        HttpDelete delete = new HttpDelete("https://api.box.com/2.0" + type + "/" + id);
        sign(delete);
        executeRequest(this, delete, null);
    }

    public BoxItem copyFolder(String id, String pid, String name) throws HttpException {
        return copy(id, pid, name, "/folders");
    }

    public BoxItem copyFile(String id, String pid, String name) throws HttpException {
        return copy(id, pid, name, "/files");
    }

    /**
     * Posts to the item's copy endpoint, and the body names the target parent and the copy's name.
     */
    private BoxItem copy(String id, String pid, String name, String type) throws HttpException {
        HttpPost post = new HttpPost("https://api.box.com/2.0" + type + "/" + id + "/copy");
        try {
            StringEntity entity = new StringEntity(String.format("{\"name\":%s, \"parent\": {\"id\": %s}}", gson.toJson(name), gson.toJson(pid)), "utf-8");
            post.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            SELog.e(e);
        }
        sign(post);
        return executeRequest(this, post, BoxItem.class);
    }

    public String getFileSharedLink(String id) throws HttpException {
        return getSharedLink(id, "/files");
    }

    public String getFolderSharedLink(String id) throws HttpException {
        return getSharedLink(id, "/folders");
    }

    /**
     * Turns on an open shared link with download allowed, then reads the download URL from the
     * item Box returns.
     */
    private String getSharedLink(String id, String type) throws HttpException {
        HttpPut put = new HttpPut("https://api.box.com/2.0" + type + "/" + id);
        try {
            StringEntity entity = new StringEntity("{\"shared_link\": {\"access\": \"open\",\"permissions\": {\"can_download\": true}}}", "utf-8");
            put.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            SELog.e(e);
        }
        sign(put);
        return executeRequest(this, put, BoxItem.class).getSharedLink().getDownloadUrl();
    }

    public BoxItem upload(SEInputStream content, String name, String pid, String id) throws HttpException {
        // A non-null id posts to that file's content endpoint, while a null id posts to the
        // generic upload endpoint to create a new file.
        String url = id != null ? "https://upload.box.com/api/2.0/files/" + id + "/content" : "https://upload.box.com/api/2.0/files/content";
        HttpPost post = new HttpPost(url);
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        // The parent id is sent both as its own field and inside the metadata JSON, which Gson
        // escapes.
        multipartEntityBuilder.addTextBody("parent_id", pid);
        JsonObject metadataTree = new JsonObject();
        metadataTree.addProperty("name", name);
        JsonObject parent = new JsonObject();
        parent.addProperty("id", pid);
        metadataTree.add("parent", parent);
        multipartEntityBuilder.addTextBody("metadata", metadataTree.toString());
        multipartEntityBuilder.addBinaryBody("filename", content, ContentType.DEFAULT_BINARY, name);
        post.setEntity(multipartEntityBuilder.build());
        sign(post);
        // The upload response is parsed as a folder-content list, and its first entry is the
        // uploaded file.
        return executeRequest(this, post, BoxFolderContent.class).getEntries().get(0);
    }


    /**
     * An offset above zero asks for the bytes from that position to the end, so offset 1024 sends
     * "bytes=1024-". Zero or a negative offset downloads the whole file.
     */
    public InputStream download(String id, long offset) throws HttpException {
        HttpGet get = new HttpGet("https://api.box.com/2.0/files/" + id + "/content");
        sign(get);
        if (offset > 0) {
            get.addHeader("Range", "bytes=" + offset + "-");
        }
        return executeDownload(this, get);
    }

    /**
     * Returns the raw PNG stream, which the caller owns and must close.
     */
    public InputStream getThumbnail(String id, int maxWidth, int maxHeight) throws HttpException {
        String url = "https://api.box.com/2.0/files/" + id + String.format("/thumbnail.png?max_width=%d&max_height=%d", maxWidth, maxHeight);
        HttpGet get = new HttpGet(url);
        sign(get);
        return executeDownload(this, get);
    }

    public BoxUser getUser() throws HttpException {
        HttpGet get = new HttpGet("https://api.box.com/2.0/users/me");
        sign(get);
        return executeRequest(this, get, BoxUser.class);
    }

    /**
     * Requests without a body, such as GET and DELETE, can always be resent. A request with a body
     * can be resent only if that body is absent or repeatable, because a streamed entity cannot be
     * sent a second time.
     */
    private static boolean canResend(HttpRequestBase request) {
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            return entity == null || entity.isRepeatable();
        }
        return true;
    }

    /**
     * Keeps the raw path and query and swaps only the scheme and host. A request is rebased again
     * on each recursive call, including the URI set from a redirect.
     */
    private static void rebase(HttpRequestBase request) {
        if (BASE_URL != null) {
            URI uri = request.getURI();
            request.setURI(URI.create(BASE_URL + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")));
        }
    }

    private static InputStream executeDownload(BoxClient client,
                                               HttpRequestBase request) throws HttpException {
        HttpClient httpClient = HttpClientHolder.getClient();
        try {
            rebase(request);
            HttpResponse response = httpClient.execute(request);
            SELog.d("Download url: " + request.getURI().toString());
            SELog.d("Download response code: " + response.getStatusLine().getStatusCode());
            if (HttpClientHolder.isResponseSuccessful(response)) {
                // The entity is not consumed here, so the caller must close the returned stream to
                // free the connection.
                return response.getEntity().getContent();
            } else if (response.getStatusLine().getStatusCode() == 302) {
                // The redirect is followed by pointing the same request at the Location header and
                // recursing. The old response is consumed first so its connection goes back to the
                // pool.
                request.setURI(URI.create(response.getFirstHeader("Location").getValue()));
                EntityUtils.consumeQuietly(response.getEntity());
                return executeDownload(client, request);
            } else if (response.getStatusLine().getStatusCode() == 401 && client != null && client.onAuthDataInvalid()) {
                // Retry with the replaced auth data
                EntityUtils.consumeQuietly(response.getEntity());
                client.sign(request);
                return executeDownload(client, request);
            } else {
                // The error body is parsed as JSON, so a body that is not JSON ends up as an
                // HttpParseException instead of an HTTP error.
                InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
                BoxError error = gson.fromJson(reader, BoxError.class);
                if (error != null) {
                    SELog.w(request.getURI().toString());
                    SELog.w(error.getError());
                    throw new BoxException(response, error);
                } else {
                    throw new HttpResponseException(response);
                }
            }
        } catch (JsonParseException e) {
            throw new HttpParseException(e);
        } catch (IOException e) {
            throw new HttpClientException(e);
        } catch (Throwable e) {
            // Exceptions already of type HttpException pass through unchanged, and anything else
            // is wrapped as HttpCriticalException.
            if (e instanceof HttpException) {
                throw e;
            }
            throw new HttpCriticalException(e);
        }
    }

    /**
     * Success parses the body into tClass, and a 401 may trigger one re-sign and resend. Any other
     * status becomes a BoxException when the body parses as a Box error, and otherwise the plain
     * response exception is thrown.
     */
    private static <T> T executeRequest(BoxClient client,
                                        HttpRequestBase request, Class<T> tClass) throws HttpException {
        HttpClient httpClient = HttpClientHolder.getClient();
        HttpResponse response = null;
        try {
            rebase(request);
            response = httpClient.execute(request);
            if (HttpClientHolder.isResponseSuccessful(response)) {
                if (tClass != null) {
                    InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
                    // gson reads the whole body before the finally block consumes what is left, so
                    // the returned object does not depend on the connection.
                    return gson.fromJson(reader, tClass);
                } else {
                    return null;
                }
            } else if (response.getStatusLine().getStatusCode() == 401 && client != null && client.onAuthDataInvalid() && canResend(request)) {
                client.sign(request);
                return executeRequest(client, request, tClass);
            } else {
                BoxError error = null;
                // The server response is read once through the exception, and the same text is
                // then parsed for a Box error.
                HttpResponseException exception = new HttpResponseException(response);
                String strResponse = exception.getServerResponse();
                if (strResponse != null) {
                    error = gson.fromJson(strResponse, BoxError.class);
                }
                if (error != null) {
                    SELog.w(request.getURI().toString());
                    SELog.w(error.getError());
                    throw new BoxException(response, error);
                }
                throw exception;
            }
        } catch (JsonParseException e) {
            throw new HttpParseException(e);
        } catch (IOException e) {
            throw new HttpClientException(e);
        } catch (Throwable e) {
            if (e instanceof HttpException) {
                throw e;
            }
            throw new HttpCriticalException(e);
        } finally {
            if (response != null) {
                // Always releases the connection, on success, error or exception alike, except
                // when execute itself failed and no response exists.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

}
