/*
 * Wraps the MediaFire web API behind plain Java calls. Most public methods pass an endpoint
 * through sign, which swaps the host for BASE_URL and appends a session token from the shared
 * SessionToken, add their own query parameters, and hand the URL to makeRequest. makeRequest
 * parses the JSON body into a Response with Gson and maps every failure to an HttpException
 * subtype. SessionToken calls back into getSessionToken whenever it needs a fresh token. Uploads
 * post a multipart body and then poll until the server reports completion, while downloads hand
 * the raw body stream to the caller.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib;

import android.net.Uri;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.velvatra.superexplorer2.common.exceptions.HttpClientException;
import com.velvatra.superexplorer2.common.exceptions.HttpCriticalException;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.HttpParseException;
import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.DoUpload;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.File;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.Folder;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.FolderContent;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.Response;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.ResponseWrapper;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.SearchResult;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.UserInfo;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Collection;

public class MediaFireAPI {
    private String signature;

    private String email;

    private String password;

    private SessionToken token;

    private Gson gson;

    private HttpClient client;

    /**
     * Query template for the token request: the string slots take the endpoint, the encoded email,
     * the encoded password and the signature, and the %d slot takes APP_ID, in that order.
     */
    private static final String AUTH_PARRAMS = "%s?email=%s&password=%s&application_id=%d&signature=%s&version=1" +
            "&response_format=json";

    private static final int APP_ID = 0;

    /**
     * Filled by sign with the endpoint and the current session token; callers append further
     * &key=value pairs after it.
     */
    private static final String REQUEST_PARAMS = "%s?session_token=%s&response_format=json";

    private static final String GET_SESSION_TOKEN =
            "https://www.mediafire.com/api/user/get_session_token.php";

    private static final String GET_USER_INFO =
            "https://www.mediafire.com/api/user/get_info.php";

    private static final String DELETE_FILE =
            "https://www.mediafire.com/api/file/delete.php";

    private static final String MOVE_FILE =
            "https://www.mediafire.com/api/file/move.php";

    private static final String COPY_FILE =
            "https://www.mediafire.com/api/file/copy.php";

    private static final String UPDATE_FILE =
            "https://www.mediafire.com/api/file/update.php";

    private static final String DELETE_FOLDER =
            "https://www.mediafire.com/api/folder/delete.php";

    private static final String MOVE_FOLDER =
            "https://www.mediafire.com/api/folder/move.php";

    private static final String UPDATE_FOLDER =
            "https://www.mediafire.com/api/folder/update.php";

    private static final String MKDIR =
            "https://www.mediafire.com/api/folder/create.php";

    private static final String LIST =
            "https://www.mediafire.com/api/folder/get_content.php";

    private static final String SEARCH = "https://www.mediafire.com/api/folder/search.php";

    private static final String DOWNLOAD =
            "https://www.mediafire.com/api/file/get_links.php";

    private static final String UPLOAD =
            "https://www.mediafire.com/api/upload/upload.php";

    private static final String POLL_UPLOAD =
            "https://www.mediafire.com/api/upload/poll_upload.php";

    private static final String API_KEY = "YOUR_MEDIAFIRE_API_KEY";

    /**
     * Setting mediafire.base.url (e.g. http://127.0.0.1:8080): the host the calls above go to,
     * in place of https://www.mediafire.com (the default).
     */
    private static final String HOST = "https://www.mediafire.com";
    /**
     * Read once when the class loads, so setting the property later in a running process does not
     * change the host.
     */
    private static final String BASE_URL = System.getProperty("mediafire.base.url", HOST);

    /**
     * email and passHash are stored URL-encoded for use in query strings, but the signature is
     * computed from the raw, unencoded values. The token object starts empty, so no network call
     * happens until the first signed request.
     */
    public MediaFireAPI(String email, String passHash) {

        this.email = Uri.encode(email);

        this.password = Uri.encode(passHash);

        this.signature = generateSignature(email, passHash);

        client = HttpClientHolder.getClient();

        gson = new Gson();

        token = new SessionToken(this);
    }

    Response getSessionToken() throws HttpException {
        // Built without sign because sign asks the token for a value, and the token calls this
        // method to get one, so the two would call each other in a loop; the host is still swapped
        // for BASE_URL here.
        String url = String.format(AUTH_PARRAMS, GET_SESSION_TOKEN.replace(HOST, BASE_URL), email, password, APP_ID, signature);

        return makeRequest(url, "Unable to get session token");
    }

    public UserInfo getUser() throws HttpException {
        String url = sign(GET_USER_INFO);

        Response response = makeRequest(url, "Unable to get user information.");

        return response.getUserInfo();
    }

    public void deleteFile(String fileId) throws HttpException {
        String url = sign(DELETE_FILE) + "&quick_key=" + fileId;

        makeRequest(url, "Unable to delete file.");
    }

    public void moveFile(String fileId, String folderId) throws HttpException {
        String url = sign(MOVE_FILE) + "&quick_key=" + fileId + "&folder_key=" + folderId;

        makeRequest(url, "Unable to move the file.");
    }

    public void renameFile(String fileId, String name) throws HttpException {
        // Names are URL-encoded so spaces and reserved characters survive the query string; ids
        // are appended as given.
        String fixedName = Uri.encode(name);

        String url = sign(UPDATE_FILE) + "&quick_key=" + fileId + "&filename=" + fixedName;

        makeRequest(url, "Unable to rename the file.");
    }

    public File copyFile(String fileId, String folderId) throws HttpException {
        String url = sign(COPY_FILE) + "&quick_key=" + fileId + "&folder_key=" + folderId;

        // The returned File carries only the new quick key from the response, with no name or size
        // set.
        String newId = makeRequest(url, "Unable to copy the file.").getNewQuickKeys();

        return new File(newId);
    }

    public void deleteFolder(String folderId) throws HttpException {
        String url = sign(DELETE_FOLDER) + "&folder_key=" + folderId;

        makeRequest(url, "Unable to delete the folder.");
    }

    public void moveFolder(String folderId, String dstId) throws HttpException {
        String url = sign(MOVE_FOLDER) + "&folder_key_src=" + folderId + "&folder_key_dst=" + dstId;

        makeRequest(url, "Unable to move the folder.");
    }

    public void renameFolder(String folderId, String name) throws HttpException {
        String url = sign(UPDATE_FOLDER) + "&folder_key=" + folderId + "&foldername=" + Uri.encode(name);

        makeRequest(url, "Unable to rename the folder.");
    }

    public Folder mkdir(String parentId, String name) throws HttpException {
        StringBuilder uri = new StringBuilder(sign(MKDIR)).append("&foldername=").append(Uri.encode(name));

        if (parentId != null) {
            uri.append("&parent_key=").append(parentId);
        }

        // The returned Folder pairs the new folder key from the server with the name as the caller
        // passed it, and parent_key is sent only when parentId is non-null.
        Response response = makeRequest(uri.toString(), "unable to create the directory.");

        String folderId = response.getFolderKey();

        return new Folder(folderId, name);
    }

    public FolderContent listFiles(String id) throws HttpException {
        return list(id, "files");
    }

    public FolderContent listFolders(String id) throws HttpException {
        return list(id, "folders");
    }

    /**
     * Shared by listFiles and listFolders, which differ only in content_type ("files" or
     * "folders"), so each call returns one kind of entry.
     */
    private FolderContent list(String id, String type) throws HttpException {
        StringBuilder url = new StringBuilder(sign(LIST)).append("&content_type=").append(type);

        // A null id and an id of length 0 or 1 both leave folder_key out; for example "0" and null
        // produce the same URL.
        if (id != null && id.length() > 1) {
            url.append("&folder_key=").append(id);
        }

        Response response = makeRequest(url.toString(), "Unable to list the files.");

        return response.getFolderContent();
    }

    public String getDownloadLink(String id) throws HttpException {
        String uri = sign(DOWNLOAD) + "&quick_key=" + id + "&link_type=" + "direct_download";

        Response response = makeRequest(uri, "Unable to get the download link.");

        // Only the first link's direct_download value is used. An empty links array raises
        // ArrayIndexOutOfBoundsException here, after makeRequest has returned and outside its
        // exception mapping.
        return response.getLinks()[0].getDirectDownload();
    }

    /**
     * uri is a full link, such as one from getDownloadLink, and is used without sign. On success
     * the open entity stream goes to the caller, who must close it to release the connection; the
     * finally block drains the entity only for non-2xx replies.
     */
    public InputStream download(String uri, long seek) throws HttpException {
        HttpResponse response = null;
        try {
            final HttpGet get = new HttpGet(uri);

            // A positive seek resumes from that byte offset with an open-ended range: seek 1024
            // sends "bytes=1024-". Zero or a negative value fetches the whole body.
            if (seek > 0) {
                get.addHeader("Range", "bytes=" + seek + "-");
            }

            response = client.execute(get);

            if (!isResponseSuccessful(response)) {
                throw new HttpResponseException(response);
            }

            return response.getEntity().getContent();

        } catch (IOException e) {
            throw new HttpClientException(e);
        } catch (Throwable th) {
            if (th instanceof HttpException) {
                throw (HttpException) th;
            }
            throw new HttpCriticalException(th);
        } finally {
            if (response != null && !isResponseSuccessful(response)) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * dstId picks the target folder through uploadkey, and a non-null quickId asks the server to
     * replace that existing file; either may be null. Once the POST succeeds at both the HTTP and
     * the JSON level, pollUpload blocks until processing finishes and builds the returned File.
     */
    public File upload(SEInputStream source, String dstId, String name, String quickId) throws HttpException {
        HttpResponse response = null;

        StringBuilder uri = new StringBuilder(sign(UPLOAD));

        if (dstId != null) {
            uri.append("&uploadkey=").append(dstId);
        }

        if (quickId != null) {
            uri.append("&quickkey=").append(quickId).append("&action_on_duplicate=replace");
        }

        try {
            final HttpPost post = new HttpPost(uri.toString());

            // The file part is named Filedata and carries name as its filename. Its size, like the
            // x-filesize header below, is taken from source.length() rather than found by reading
            // the stream.
            HttpEntity entity = MultipartEntityBuilder.create()
                    .setLaxMode()
                    .addPart("Filedata", new InputStreamBody(source, ContentType.DEFAULT_BINARY, name) {
                        // Report the length of the source stream instead of an unknown length
                        @Override
                        public long getContentLength() {
                            return source.length();
                        }
                    }).build();

            post.setEntity(entity);
            post.addHeader("x-filename", name);
            post.addHeader("x-filesize", String.valueOf(source.length()));

            response = client.execute(post);

            if (!isResponseSuccessful(response)) {
                throw new HttpResponseException(response);
            }
            // The body is parsed here while the response is still open; the finally block then
            // drains whatever is left.
            InputStreamReader content = getContent(response);
            Response jsonResponse = getJsonResponse(content);

            if (!jsonResponse.isSuccessful()) {
                throw new HttpResponseException(response, jsonResponse.getMessage());
            }

            return pollUpload(jsonResponse, name);

        } catch (IOException e) {
            throw new HttpClientException(e);
        } catch (JsonParseException e) {
            throw new HttpParseException(e);
        } catch (Throwable th) {
            if (th instanceof HttpException) {
                throw (HttpException) th;
            }
            throw new HttpCriticalException(th);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * The upload key from the first response serves as the poll key, and one poll is issued at
     * once. The loop has no retry limit: it ends only when the upload completes, when a poll fails
     * and makeRequest throws, or when the thread is interrupted.
     */
    private File pollUpload(Response uploadResponse, String name) throws HttpException {
        String uri = sign(POLL_UPLOAD) + "&key=" + uploadResponse.getDoupload().getKey();

        Response response = makeRequest(uri, "Unable to upload the file");

        DoUpload doUpload = response.getDoupload();

        // Poll once a second until the server has finished processing the upload
        while (!doUpload.isComplete()) {
            try {
                Thread.sleep(1000);

                response = makeRequest(uri, "Unable to upload the file");

                doUpload = response.getDoupload();

            } catch (InterruptedException e) {
                // An interrupt is reported as an I/O failure, so callers see the same
                // HttpClientException type as for a broken connection.
                throw new HttpClientException(new InterruptedIOException());
            }

        }
        // The result combines the quick key and size from the final poll with the name the caller
        // passed in.
        File file = new File(doUpload.getQuickkey());
        file.setFilename(name);
        file.setSize(doUpload.getSize());

        return file;
    }

    public Collection<SearchResult> search(String query) throws HttpException {
        // The search text is encoded so that spaces and symbols survive the query string.
        query = Uri.encode(query);

        String uri = sign(SEARCH) + "&search_text=" + query;

        Response response = makeRequest(uri, "Unable to find the file");

        return response.getSearchResults();
    }

    /**
     * Parses the body whatever the HTTP status, so a non-2xx reply with a JSON error body surfaces
     * the server's message through HttpResponseException. Invalid JSON becomes HttpParseException
     * and I/O failures become HttpClientException. The finally block drains the entity so the
     * connection can be reused, which is why a parsed Response is returned rather than a stream.
     */
    private Response makeRequest(String uri, String message) throws HttpException {
        HttpGet get = new HttpGet(uri);

        HttpResponse response = null;
        try {
            response = client.execute(get);

            Response jsonResponse = getJsonResponse(getContent(response));

            if (!jsonResponse.isSuccessful()) {
                throw new HttpResponseException(response, jsonResponse.getMessage());
            }

            return jsonResponse;
        } catch (IOException e) {
            throw new HttpClientException(e);
        } catch (JsonParseException e) {
            throw new HttpParseException(e);
        } catch (Throwable th) {
            if (th instanceof HttpException) {
                throw (HttpException) th;
            }
            throw new HttpCriticalException(th);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    private String sign(String uri) throws HttpException {
        String str = String.format(REQUEST_PARAMS, uri.replace(HOST, BASE_URL), token.getValidToken());

        return str;
    }

    private boolean isResponseSuccessful(HttpResponse response) {
        final int code = response.getStatusLine().getStatusCode();
        // Integer division groups status codes by class: 206 / 100 = 2 counts as success, which is
        // what a ranged download returns, while 304 / 100 = 3 does not.
        return (code / 100) == 2;
    }

    private boolean isServerError(HttpResponse response) {
        // Codes of 500 and above give 5 or more and count as server errors; 4xx codes give 4 and
        // do not.
        return (response.getStatusLine().getStatusCode() / 100) > 4;
    }

    private InputStreamReader getContent(HttpResponse response) throws IOException {
        // No charset is passed to the reader, so the platform default decodes the body.
        return new InputStreamReader(response.getEntity().getContent());
    }

    private Response getJsonResponse(InputStreamReader reader) {
        // The JSON is expected to wrap the payload in an outer object whose response field holds
        // the Response that every caller reads.
        final ResponseWrapper wrapper = gson.fromJson(reader, ResponseWrapper.class);

        return wrapper.getResponse();
    }

    private static String generateSignature(String email, String passHash) {
        // The hash input is the raw email, the raw passHash, APP_ID as decimal digits and API_KEY,
        // joined with no separator and turned into bytes with the platform-default encoding.
        String value = new StringBuilder(email)
                .append(passHash).append(APP_ID).append(API_KEY).toString();

        return Utils.sha1String(value.getBytes());
    }
}
