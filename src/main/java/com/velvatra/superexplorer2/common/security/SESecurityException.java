/*
 * Checked exception for the security classes, whose message is plain text or a string resource id
 * resolved through ResUtils, optionally wrapping a cause.
 */
package com.velvatra.superexplorer2.common.security;

import com.velvatra.superexplorer2.util.ResUtils;

public class SESecurityException extends Exception {
    public SESecurityException() {
        super();
    }

    public SESecurityException(int msgResId) {
        super(ResUtils.getString(msgResId).toString());
    }

    public SESecurityException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SESecurityException(String message) {
        super(message);
    }
}
