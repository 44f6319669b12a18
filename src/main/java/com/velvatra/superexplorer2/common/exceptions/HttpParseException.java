package com.velvatra.superexplorer2.common.exceptions;

/**
 * This exception is thrown when an service wants to indicate that the server's
 * response is in invalid format (e.g. invalid JSON response)
 */
public class HttpParseException extends HttpException {

    /**
     * ExceptionUtils.wrap reports this as an invalid server response.
     */
    public HttpParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
