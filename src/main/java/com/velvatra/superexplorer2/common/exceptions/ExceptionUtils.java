package com.velvatra.superexplorer2.common.exceptions;

import ch.boye.httpclientandroidlib.NoHttpResponseException;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;

import java.io.InterruptedIOException;

/**
 * This class contains helper utilities for error handling
 */
public class ExceptionUtils {

    /**
     * Wraps exception to {@link SEException} or one of its subclasses based on
     * what type of the underlying Http error it is.
     * @param e the http exception; if it is none of the known subclasses then
     * {@link SEException#unknownError(Exception)} is returned
     * @return an instance of a subclass of {@link SEException}
     */
    public static SEException wrap(HttpException e) {
        // Response errors are mapped by status code alone; the client, parse and critical branches
        // below go by exception type instead.
        if (e instanceof HttpResponseException) {
            return forHttpCode(((HttpResponseException) e).error, e);
        } else if (e instanceof HttpClientException) {
            // Order of the cause checks matters. NoHttpResponseException and
            // InterruptedIOException are both IOExceptions, so any IOException left unmatched
            // falls to the generic network I/O error. SocketTimeoutException extends
            // InterruptedIOException, so it is reported as interrupted.
            Throwable cause = e.getCause();
            if(cause instanceof ch.boye.httpclientandroidlib.HttpException) {
                return SEException.invalidApplicationOperation(e);
            } else if(cause instanceof NoHttpResponseException) {
                return SEException.invalidServerResponse(e);
            } else if(cause instanceof InterruptedIOException) {
                return SEException.interruptedIO(e);
            } else {
                return SEException.ioError(e, SEFile.LocationType.NETWORK);
            }
        } else if (e instanceof HttpParseException) {
            return SEException.invalidServerResponse(e);
        } else if (e instanceof HttpCriticalException) {
            return SEException.invalidApplicationOperation(e);
        } else {
            return SEException.unknownError(e);
        }
    }

    /**
     * Returns appropriate instance of {@link SEException} for the given http
     * code.
     * @param status Http response code
     * @param e the exception that caused this error
     * @return an instance of a subclass of {@link SEException}
     */
    public static SEException forHttpCode(int status, Exception e) {
        // Integer division groups codes by class, e.g. 503/100 == 5. Codes 1xx, 3xx and 600 or
        // above give unknownError.
        if(status/100 == 5) {
            return SEException.serverError(e);
        } else if(status/100 == 4) {
            switch (status) {
                case 400:
                    // A 400 counts as an auth failure only when the message contains
                    // "invalid_grant". Otherwise it breaks out to invalidApplicationOperation.
                    if(e.getMessage() != null
                    && e.getMessage().contains("invalid_grant")) {
                        return SEException.authError(e);
                    }
                    break;
                case 401:
                    return SEException.authError(e);
                case 403:
                    return SEException.accessDenied(e);
                case 404:
                    return SEException.resourceNotFound(e);
                case 408:
                    return SEException.networkTimeout(e);
                case 409:
                    // No path is known here, so null is passed.
                    return SEException.fileExists(e, null);
            }
            // Reached by any 4xx without its own case, e.g. 405 or 410.
            return SEException.invalidApplicationOperation(e);
        } else {
            return SEException.unknownError(e);
        }
    }
}
