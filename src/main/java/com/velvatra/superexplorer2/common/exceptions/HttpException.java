package com.velvatra.superexplorer2.common.exceptions;

public class HttpException extends Exception {

    public HttpException() {
        super();
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Checks whether the given exception is an {@link HttpResponseException}
     * with the 409 (conflict) status code and if not it throws back a subclass
     * of {@link SEException} that corresponds to the error that occured.
     * @param e the object to check
     * @return false if the given exception is a conflict response
     * @throws SEException if the given exception is not a conflict response
     */
    public static boolean checkForConflict(HttpException e) throws SEException {
        // Returns false for a 409 and never returns true. Every other exception, including other
        // response codes, is thrown as the matching SEException.
        if(e instanceof HttpResponseException
                && 409 == ((HttpResponseException) e).error) {
            return false;
        } else {
            throw ExceptionUtils.wrap(e);
        }
    }
}
