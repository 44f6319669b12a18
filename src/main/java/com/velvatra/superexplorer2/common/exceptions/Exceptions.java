package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * This class provides many predefined exceptions in order to make the use of
 * them uniform and simple.
 */
public class Exceptions {
    /**
     * Remount error.
     * @param path The path that couldn't be remounted in different mode
     * @param e A cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException remountError(String path, Throwable e) {
        // Each factory here resolves its message through ResUtils when it is created. The given
        // paths fill the resource's format arguments, and the cause, when given, is attached as
        // is.
        String msg = ResUtils.getString(R.string.unable_to_remount_the_file_system_under_s,
                path);
        return new SEException(msg, e);
    }

    /**
     * Mount not found.
     * @param path The path of the mount point that's not found
     * @return A predefined {@link SEException}
     */
    public static SEException mountNotFound(String path) {
        // There is no cause parameter, so the exception carries only the formatted message.
        String msg = ResUtils.getString(R.string.mount_point_under_path_was_not_found, path);
        return new SEException(msg);
    }

    /**
     * Browsing failed.
     * @param path The path that we've tried to list
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException browseError(String path, Throwable e) {
        String msg = ResUtils.getString(R.string.unable_to_browse_the_directory_under_s,
                path);
        return new SEException(msg, e);
    }

    /**
     * Operation failed.
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException operationFailed(Throwable e) {
        // Uses the resource-id constructor, so the message is the plain operation_failed text with
        // no path.
        return new SEException(R.string.operation_failed, e);
    }

    /**
     * Root not available.
     * @return A predefined {@link SEException}
     */
    public static SEException rootNotAvailable() {
        // No cause is attached; callers get only the message.
        return new SEException(R.string.root_access_is_not_available);
    }

    /**
     * Copy error.
     * @param src Source file path
     * @param dst Destination file path
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException copyError(String src, String dst, Throwable e) {
        // The source and destination fill the two format arguments in that order.
        String msg = ResUtils.getString(R.string.unable_to_copy_the_file_from_s_to_s_, src,
                dst);
        return new SEException(msg, e);
    }

    /**
     * Move error.
     * @param src Source file path
     * @param dst Destination file path
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException moveError(String src, String dst, Throwable e) {
        String msg = ResUtils.getString(R.string.unable_to_move_the_file_from_s_to_s_, src,
                dst);
        return new SEException(msg, e);
    }

    /**
     * Rename error.
     * @param name New file name
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException renameError(String name, Throwable e) {
        // Takes the new name, not the old path.
        String msg = ResUtils.getString(R.string.unable_to_rename_the_file_to_s_, name);
        return new SEException(msg, e);
    }

    /**
     * Mkdir error.
     * @param path The path where the directory couldn't be created
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException mkdirError(String path, Throwable e) {
        String msg = ResUtils.getString(R.string.unable_to_create_the_directory_in_s_, path);
        return new SEException(msg, e);
    }

    /**
     * Mkfile error.
     * @param path The path where the file couldn't be created
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException mkfileError(String path, Throwable e) {
        String msg = ResUtils.getString(R.string.unable_to_create_the_file_in_s_, path);
        return new SEException(msg, e);
    }

    /**
     * Delete error.
     * @param path The path to the file that couldn't be deleted.
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException deleteError(String path, Throwable e) {
        String msg = ResUtils.getString(R.string.unable_to_delete_the_file_from_s_, path);
        return new SEException(msg, e);
    }

    /**
     * Archive open error.
     * @param e The cause exception
     * @return A predefined {@link SEException}
     */
    public static SEException archiveOpenError(Throwable e) {
        // Unlike the other errors here there is no path argument, so every archive gets the same
        // message.
        String msg = ResUtils.getString(R.string.unable_to_open_the_archive_file);
        return new SEException(msg, e);
    }
}
