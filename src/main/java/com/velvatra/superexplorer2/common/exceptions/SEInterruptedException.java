package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;

/**
 * Indicates SE operation abortion initiated by either the user or system
 * shutdown.
 */
public class SEInterruptedException extends SEException {

    private static final long serialVersionUID = -5615926182839644358L;

    public SEInterruptedException() {
        // Both this and the Throwable constructor always use the aborted-by-user message and
        // ignore any message of the cause.
        super(R.string.operation_aborted_by_user);
    }

    /**
     * Wraps the given {@link Throwable} by this object.
     * @param e the object to wrap
     */
    public SEInterruptedException(Throwable e) {
        super(R.string.operation_aborted_by_user, e);
    }

    /**
     * Convenience constructor that takes a string id whose value is used as
     * the exception message.
     *
     * @param resourceId the string resource id of the message
     * @param cause the root cause of this exception [OPTIONAL]
     */
    public SEInterruptedException(int resourceId, Throwable cause) {
        // Lets the caller choose the message, e.g. interruptedIO passes connection_interrupted.
        super(resourceId, cause);
    }
}
