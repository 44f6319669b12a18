package com.velvatra.superexplorer2.common.exceptions;

import java.io.IOException;

/**
 * This exception is thrown when {@link IOException} is caught on the client
 * side. This can be used to differentiate between errors caused by producing
 * or consuming the HTTP messages and errors caused sending/receiving them.
 */
public class HttpClientException extends HttpException {

    /**
     * The message is copied from the IOException. ExceptionUtils.wrap later checks this cause's
     * type to choose the error.
     */
    public HttpClientException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
