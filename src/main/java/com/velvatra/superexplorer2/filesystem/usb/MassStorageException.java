/*
 * Checked exception carrying the message of a failed USB mass-storage step.
 */
package com.velvatra.superexplorer2.filesystem.usb;

public class MassStorageException extends Exception {

    public MassStorageException(String msg) {
        super(msg);
    }
}
