package com.velvatra.superexplorer2.common.exceptions;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;

/**
 * This exception wraps an HTTP server response error.
 */
public class HttpResponseException extends HttpException {

    /** The returned HTTP status code */
    public int error;
    public String reason;
    /**
     * Value of the Server header, or null when it is absent.
     */
    public String server;
    /** The value of the `Location' header */
    public String location;

    /** Optional additional response content */
    public String serverResponse;

    /**
     * Constructs a new instance of {@link HttpResponseException}.
     * @param res The intercepted HTTP response
     * @param message A handy string representation of the response e.g.
     * ("Opps, something happened (err 404)")
     */
    public HttpResponseException(HttpResponse res, String message) {
        super(message);
        StatusLine statusLine = res.getStatusLine();
        error = statusLine.getStatusCode();
        reason = statusLine.getReasonPhrase();
        server = getHeader(res, "server");
        location = getHeader(res, "location");
        // Reads the entity's content stream here, so the body cannot be read again from res
        // afterwards. The value is null when there is no entity or reading fails.
        serverResponse = readServerResponse(res);
    }
    /**
     * Constructs a new instance of {@link HttpResponseException} with a
     * message derived from the response status code.
     * @param res The intercepted HTTP response
     */
    public HttpResponseException(HttpResponse res) {
        // The message comes from the status code only, e.g. 404 gives the resource_not_found text
        // plus " (404).".
        this(res, handleNon200Response(res));
    }

    /**
     * Returns the optional string response that a server sends with its error
     * message. It could be a JSON object or any other type response.
     * @return The entire server response
     */
    public String getServerResponse() {
        return serverResponse;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // A null reason or server appends the text "null". The body is added only when it is
        // non-empty.
        sb.append('\n').append(error).append(": ").append(reason).append('\n')
        .append(server);
        if(!Utils.isStringEmpty(serverResponse)) {
            sb.append('\n').append(serverResponse);
        }
        return sb.toString();
    }

    /* reads the entire error response if present */
    private static String readServerResponse(HttpResponse res) {
        if(res.getEntity() == null) {
            return null;
        }
        try {
            // The IOException is logged and swallowed so a failed body read does not replace the
            // status error.
            return Utils.readStream(res.getEntity().getContent());
        } catch(IOException e) {
            SELog.i(e);
        }
        return null;
    }

    private static String getHeader(HttpResponse res, String headerName) {
        // Only the first matching header is used; a missing header gives null.
        Header h = res.getFirstHeader(headerName);
        return h != null ? h.getValue() : null;
    }

    public static String handleNon200Response(HttpResponse resp) {
        return handleNon200Response(resp.getStatusLine().getStatusCode());
    }

    public static String handleNon200Response(int code) {
        String error;
        switch (code) {
        // All the listed 3xx codes share one message. 306 is not listed and falls to the default
        // case.
        case 300:
        case 301:
        case 302:
        case 303:
        case 304:
        case 305:
        case 307:
        case 310:
            // The 3xx and 500 messages end without the trailing period the others have, e.g. "
            // (302)" against " (404).".
            error = ResUtils.getString(R.string.requested_resource_has_been_moved)
                    + String.format(" (%d)", code);
            break;
        case 405:
            error = ResUtils.getString(R.string.operation_not_allowed)
                    + String.format(" (%d).", code);
            break;
        case 400:
            error = ResUtils.getString(R.string.invalid_syntax)
                    + String.format(" (%d).", code);
            break;
        case 408:
            error = ResUtils.getString(R.string.timeout_reached)
                    + String.format(" (%d).", code);
            break;
        case 401:
            error = ResUtils.getString(R.string.auth_error)
                    + String.format(" (%d).", code);
            break;
        case 403:
            error = ResUtils.getString(R.string.access_denied)
                    + String.format(" (%d).", code);
            break;
        case 500:
            error = ResUtils.getString(R.string.internal_server_error)
                    + String.format(" (%d)", code);
            break;
        case 503:
            error = ResUtils.getString(R.string.service_unavailable)
                    + String.format(" (%d).", code);
            break;
        case 404:
            error = ResUtils.getString(R.string.resource_not_found)
                    + String.format(" (%d).", code);
            break;
        default:
            error = ResUtils.getString(R.string.unknown_error) +
                        String.format(" (%d).", code);
            break;
        }
        return error;
    }
}
