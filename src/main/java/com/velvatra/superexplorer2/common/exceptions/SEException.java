package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InterruptedIOException;

/**
 * This class is the base class for the SE library-specific exceptions. It
 * also specifies safe factory methods for creating common exceptions
 * that can be reused.
 */
public class SEException extends Exception {
    /**
     * Changing this breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = -6692898647016696559L;

    /**
     * Wraps the given {@link Throwable} by this object.
     * @param e the object to wrap
     * @return if the provided {@link Throwable} is assignable to
     * {@link InterruptedException} {@link InterruptedIOException} then an
     * instance of {@link SEInterruptedException} is returned otherwise
     * {@link SEException}. The message of wrapped exception is directly
     * extracted from the given one.
     * @see #wrap(String, Throwable)
     */
    public static SEException wrap(Throwable e) {
        // The message is null when the wrapped throwable has none.
        return wrap(e.getMessage(), e);
    }

    /**
     * Wraps the give {@link Throwable} by this object.
     * @param message the message that this exception will return in calls to
     * {@link #getMessage()}
     * @param e the exception to wrap
     * @return if the provided {@link Throwable} is assignable to
     * {@link InterruptedException} {@link InterruptedIOException} then an
     * instance of {@link SEInterruptedException} is returned otherwise
     * {@link SEException}.
     */
    public static SEException wrap(String message, Throwable e) {
        // Interrupted types become SEInterruptedException, which drops the message argument and
        // uses the aborted-by-user text instead.
        return !(e instanceof InterruptedException)
                && !(e instanceof InterruptedIOException)
                    ? new SEException(message, e)
                    : new SEInterruptedException(e);
    }

    /**
     * Convenience constructor that takes a string id whose value is used as
     * the exception message.
     * @param resourceId the resource id from where to find the string value
     * @param cause the root cause of this exception [OPTIONAL]
     * @see #SEException(String, Throwable)
     */
    public SEException(int resourceId, Throwable cause) {
        // The text is resolved through ResUtils at construction, so it follows the resources
        // active at that moment.
        this(ResUtils.getString(resourceId), cause);
    }

    /**
     * Constructs a new instance of {@link SEException}
     */
    public SEException(int resId) {
        super(ResUtils.getString(resId));
    }

    /**
     * Constructs a new instance of {@link SEException}
     * @param detailMessage a description of this exception
     * @param throwable a throwable that is the cause of this exception
     * [OPTIONAL]
     */
    public SEException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new instance of {@link SEException}
     * @param detailMessage a description of this exception
     */
    public SEException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * @return {@link Throwable#toString()} of the cause exception
     */
    public String getCauseMessage() {
        // Null when no cause is attached.
        return getCause() != null ? getCause().toString() : null;
    }

    /**
     * @return {@link Throwable#getStackTrace()} of the cause exception
     */
    public StackTraceElement[] getCauseStackTrace() {
        // Falls back to this exception's own trace when there is no cause, so callers always get a
        // trace.
        return getCause() != null ? getCause().getStackTrace() : getStackTrace();
    }

    /**
     * Factory method for creating unknown error.
     * @param cause the cause of the unknown error
     * @return new instance of {@link SEException}
     */
    public static SEException unknownError(Exception cause) {
        // The split leaves the cause unset for null. Passing null to a cause constructor fixes the
        // cause, and a later initCause would throw.
        return cause == null
                ? new SEException(R.string.unknown_error)
                : new SEException(R.string.unknown_error, cause);
    }

    /**
     * Factory method for creating operation not supported error.
     * @return new instance of {@link SEException}
     */
    public static SEException notSupported() {
        // Passes a null cause through the two-argument constructor, so the cause is fixed and
        // initCause cannot be used later.
        return notSupported(null);
    }

    /**
     * Factory method for creating operation not supported error.
     * @param cause the cause of the not supported error
     * @return new instance of {@link SEException}
     */
    public static SEException notSupported(Throwable cause) {
        return new SEException(R.string.operation_not_supported, cause);
    }

    /**
     * Factory method for creating exceptions caused by device not responding
     * for instance usually for listing files on unmounted file system.
     * @param cause the cause of the device error
     * @return new instance of {@link SEException}
     */
    public static SEException deviceError(Throwable cause) {
        return new SEException(R.string.device_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by read errors.
     * @param path the path of the file that the input stream is being read
     * @param cause the cause of the read error
     * @return new instance of {@link SEException}
     */
    public static SEException fileReadError(String path, Exception cause) {
        // The path fills the resource's format argument.
        String message = ResUtils.getString(R.string.unable_to_read_the_file, path);
        return new SEException(message, cause);
    }

    /**
     * General IO error (not related to http).
     * @param e the error that occurred
     * @param location the location type where this exception happen
     * @return new instance of {@link SEException}
     */
    public static SEException ioError(Exception e, SEFile.LocationType location) {
        String msg;
        // Switching on a null location throws NullPointerException. Locations other than USB,
        // ARCHIVE and NETWORK get the local I/O message.
        switch(location) {
        case USB:
            msg = ResUtils.getString(R.string.usb_io_error);
            break;
        case ARCHIVE:
            msg = ResUtils.getString(R.string.archive_io_error);
            break;
        case NETWORK:
            // Connectivity is checked when the exception is created, so the message tells a
            // missing network apart from other network failures.
            msg = Utils.isNetworkAvailable()
                    ? ResUtils.getString(R.string.network_io_error)
                    : ResUtils.getString(R.string.no_network_error);
            break;
        default:
            msg = ResUtils.getString(R.string.local_io_error);
        }
        return new SEException(msg, e);
    }

    /**
     * General authentication error.
     * @param cause the cause of the authentication error
     * @return new instance of {@link SEException}
     */
    public static SEException authError(Exception cause) {
        return new SEException(R.string.auth_error, cause);
    }

    /**
     * Authentication error that user's password and user name pair are
     * incorrect.
     * @param cause the cause of the authentication error
     * @return new instance of {@link SEException}
     */
    public static SEException invalidUserOrPassword(Exception cause) {
        return new SEException(R.string.user_or_pass_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by denied access.
     * @param cause the cause of the access denial
     * @return new instance of {@link SEException}
     */
    public static SEException accessDenied(Exception cause) {
        return new SEException(R.string.access_denied, cause);
    }

    /**
     * Factory method for creating exceptions caused by server error.
     * @param cause the cause of the server error
     * @return new instance of {@link SEException}
     */
    public static SEException serverError(Exception cause) {
        return new SEException(R.string.server_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by server's invalid
     * response.
     * @param cause the cause of the invalid server response not HTTP code
     * based-errors
     * @return new instance of {@link SEException}
     */
    public static SEException invalidServerResponse(Exception cause) {
        return new SEException(R.string.server_response_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by application's invalid
     * operation with the file system remote server.
     * @param cause the cause of the invalid file system operation
     * @return new instance of {@link SEException}
     */
    public static SEException invalidApplicationOperation(Exception cause) {
        return new SEException(R.string.invalid_operation_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by missing file or
     * directory.
     * @param path the path to the file that couldn't be found
     * @param isDir whether the file is a directory or not
     * @return new instance of {@link SEException}
     */
    public static SEException notFound(String path, boolean isDir) {
        // Always a SEFileNotFoundException, so callers can catch that type and read the path.
        return new SEFileNotFoundException (path, isDir);
    }

    public static SEException notFound(SEFile f) {
        return notFound(f.getPath(), f.isDirectory());
    }

    /**
     * Convenience factory method for missing files that are not directory.
     * @param path the path to the file that couldn't be found
     * @return new instance of {@link SEException}
     */
    public static SEException fileNotFound(String path) {
        // Same as notFound with isDir false; dirNotFound below is the same with true.
        return new SEFileNotFoundException(path, false);
    }

    /**
     * Convenience factory method for missing directories.
     * @param path the path to the directory that couldn't be found
     * @return new instance of {@link SEException}
     */
    public static SEException dirNotFound(String path) {
        return new SEFileNotFoundException(path, true);
    }

    /**
     * Factory method for creating exceptions caused by existing file.
     * @param cause the cause of this exception
     * @param path the path to the file that already exists
     * @return new instance of {@link SEException}
     */
    public static SEException fileExists(Exception cause, String path) {
        // The path fills the format argument; ExceptionUtils.forHttpCode passes null here.
        return new SEException(
                ResUtils.getString(R.string.file_exists_error, path), cause);
    }

    /**
     * Factory method for creating exceptions caused by missing resources.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException resourceNotFound(Exception cause) {
        return new SEException(R.string.resource_not_found, cause);
    }

    /**
     * Factory method for creating exceptions caused by insufficient space
     * for the given file.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException fileSizeError(Exception cause) {
        return new SEException(R.string.insufficient_space_or_too_big, cause);
    }

    /**
     * Factory method for creating exceptions caused by servers' and/or clients'
     * timeouts.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException networkTimeout(Exception cause) {
        return new SEException(R.string.network_timeout_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by aborting data
     * communication by user or system task closing.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException interruptedIO(Exception cause) {
        // Returns SEInterruptedException so handlers for aborted operations also catch dropped
        // connections.
        return new SEInterruptedException(R.string.connection_interrupted, cause);
    }

    /**
     * Factory method for creating exceptions caused by unknown host name
     * not being able to find an IP address.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException unknownHostError(Exception cause) {
        return new SEException(R.string.host_not_found, cause);
    }

    /**
     * Factory method for creating exceptions caused by encrypted communication
     * errors.
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException sslError(Exception cause) {
        return new SEException(R.string.ssl_error, cause);
    }

    /**
     * Factory method for creating exceptions caused by connection to the
     * remote resource that couldn't be established (e.g. maybe the server
     * cannot accept anymore connections)
     * @param cause the cause of this exception
     * @return new instance of {@link SEException}
     */
    public static SEException connectionRefusedError(Exception cause) {
        return new SEException(R.string.connection_refused, cause);
    }

    /**
     * @return new instance of {@link SEException}
     */
    public static SEException notInitialized() {
        return new SEException(R.string.file_system_not_initialized);
    }

    /**
     * @return new instance of {@link SEException}
     */
    public static SEException fileSystemClosed() {
        return new SEException(R.string.file_system_closed);
    }

    /**
     * @param plugin application plugin identifier
     * @return new instance of {@link SEException}
     */
    public static SEException pluginNotLicensed(String plugin) {
        return new SEException(
                ResUtils.getString(R.string.plugin_is_missing_license, plugin));
    }

    /**
     * @return new instance of {@link SEException}
     */
    public static SEException notAllowed() {
        return new SEException(R.string.operation_not_allowed);
    }

    /**
     * Factory method for creating exceptions caused by inter-process calls.
     * @param e an exception that has occured
     * @return new instance of {@link SEException}
     */
    public static SEException ipcError(Throwable e) {
        // The message is a fixed literal, not a string resource, so it is not localized.
        return new SEException("IPC error", e);
    }
}
