/*
 * Wraps a cause as an HttpException with the cause's message; ExceptionUtils.wrap maps it to an
 * invalid-operation error.
 */
package com.velvatra.superexplorer2.common.exceptions;

public class HttpCriticalException extends HttpException {

    public HttpCriticalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
