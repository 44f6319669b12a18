package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;

/**
 * This exception is thrown if {@link android.os.Build.VERSION_CODES#KITKAT}
 * or higher Android version is used and restricted access to the external
 * SD-card is requested.
 */
public class KitKatExternalStorageException extends SEException {

    /**
     * The message is always the kitkat_notice text, and no cause is attached.
     */
    public KitKatExternalStorageException() {
        super(R.string.kitkat_notice);
    }
}
