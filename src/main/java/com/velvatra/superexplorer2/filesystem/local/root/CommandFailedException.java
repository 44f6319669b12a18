/*
 * Checked exception raised when a console command fails, carrying the shell's error text as its
 * message when any was captured.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

public class CommandFailedException extends Exception {
    private static final long serialVersionUID = -3392705002990625322L;

    public CommandFailedException(){}

    public CommandFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CommandFailedException(String message) {
        super(message);
    }

    public CommandFailedException(Throwable throwable) {
        super(throwable);
    }

    /**
     * True only when that captured stderr text contains the phrase "read only"; false for a null
     * message.
     */
    public boolean isReadOnlyError() {
        return getMessage() != null && getMessage().contains("read only");
    }
}
