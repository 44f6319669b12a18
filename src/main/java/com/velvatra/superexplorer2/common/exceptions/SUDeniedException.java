package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;

/**
 * This exception is thrown when a super user permission for an operation is
 * denied.
 */
public class SUDeniedException extends SEException {

    public SUDeniedException(Throwable cause) {
        // The message is always no_root_access_available; the cause's message is not used.
        super(R.string.no_root_access_available, cause);
    }
}
