/*
 * Turns UI requests (new folder, new file, rename, paste, delete) into either Explorer calls or
 * background operation threads. Create and rename show an input dialog. Its listener keeps the
 * pending Cancelable between button presses, so another button can stop a request still in flight.
 * The Explorer answers through an AsyncResultReceiver, and its Boolean result decides between
 * closing the dialog and showing an "already exists" alert. Paste and delete build Copy, Move or
 * Delete operations and hand them to execute(), which binds the OperationExecutor service and runs
 * the thread once bound. Each entry point first checks whether the target is writable and stops
 * with a message if not.
 */
package com.velvatra.superexplorer2.operations;

import android.content.Context;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.Cancelable;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.impl.CopyOperation;
import com.velvatra.superexplorer2.operations.impl.DeleteOperation;
import com.velvatra.superexplorer2.operations.impl.MoveOperation;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;
import java.util.List;

public class OperationHelper {

    public static void createDirectory(final Context context, final Explorer explorer) {
        create(context, explorer, R.string.create_directory, R.string.enter_the_new_folder_name, true);
    }

    public static void createEmptyFile(final Context context, final Explorer explorer) {
        create(context, explorer, R.string.create_file, R.string.enter_the_new_file_name, false);
    }

    /**
     * Shared by both create entry points; folder picks explorer.createDirectory or createEmptyFile
     * and the matching error text. A null current directory means no listing is loaded yet, so
     * only a wait toast is shown.
     */
    static void create(final Context context, final Explorer explorer, final int title, final int message, final boolean folder) {
        if(explorer.getCurrentDirectory() == null)
            SEApp.toast(R.string.please_wait);
        else if(explorer.getFileSystem().isReadOnly(explorer.getCurrentDirectory().directory))
            Dialogs.showAlertDialog(context, 0, R.string.read_only_filesystem);
        else
            Dialogs.showInputDialog(context, title, message, null, false, new Dialogs.DialogDismissListener() {

                // Holds the request started by the last OK press so that a press of the other
                // button can cancel it.
                private Cancelable pendingOperation;

                @Override
                public void dialogDismiss(final SEDialog dialog, final int button, final String editText) {
                    // Only button1 starts the request; any other button cancels and closes. An
                    // empty name shakes the dialog instead of closing it.
                    if(button == R.id.button1)
                        if(Utils.isStringEmpty(editText))
                            dialog.shake();
                        else {
                            final AsyncResultReceiver<Boolean> cb = new AsyncResultReceiver<Boolean>() {
                                @Override
                                public void onResultReceived(final AsyncResult<Boolean> result) {
                                    // Anything thrown while reading the result or showing the
                                    // alert is logged and shown as an alert, and the dialog stays
                                    // open.
                                    try {
                                        if(result.getResult())
                                            dialog.dismiss();
                                        else {
                                            // A false result shows the "exists" text with the
                                            // typed name filled in; for example, "docs" as a
                                            // folder gives folder_x_exists formatted with "docs".
                                            final int errorResId = folder ? R.string.folder_x_exists : R.string.file_x_exists;
                                            Dialogs.showAlertDialog(context, 0, ResUtils.getString(errorResId, editText));
                                        }
                                    } catch(Exception e) {
                                        SELog.w(e);
                                        Dialogs.showAlertDialog(context, e);
                                    }
                                    // Runs on success, failure and exception alike, so the
                                    // in-progress state set below is cleared once any result
                                    // arrives.
                                    dialog.setInProgress(false);
                                }
                            };
                            if(folder)
                                pendingOperation = explorer.createDirectory(editText, cb);
                            else
                                pendingOperation = explorer.createEmptyFile(editText, cb);
                            // Marked in progress only after the request has been started; the
                            // callback above clears it.
                            dialog.setInProgress(true);
                        }
                    else {
                        if(pendingOperation != null)
                            pendingOperation.cancel();
                        dialog.dismiss();
                    }
                }
            });
    }

    /**
     * Follows the same flow as create, but reports success to callback before dismissing and
     * passes a trimmed name to explorer.rename. isFolder is read before the dialog opens, from the
     * file as it was then.
     */
    public static void renameFile(final Context context, final SEFile sef, final Explorer explorer, final AsyncReturn<Void> callback) {
        if(explorer.getFileSystem().isReadOnly(sef))
            Dialogs.showAlertDialog(context, 0, R.string.read_only_filesystem);
        else {
            final boolean isFolder = sef.isDirectory();
            Dialogs.showInputDialog(context, R.string.rename_file, R.string.please_enter_the_new_file_name,
                    sef.getName(), false, new Dialogs.DialogDismissListener() {

                        private Cancelable cancelable;

                        @Override
                        public void dialogDismiss(final SEDialog dialog, final int button, final String editText) {
                            if(button == R.id.button1)
                                if(Utils.isStringEmpty(editText))
                                    dialog.shake();
                                else {
                                    final AsyncResultReceiver<Boolean> cb = new AsyncResultReceiver<Boolean>() {
                                        @Override
                                        public void onResultReceived(final AsyncResult<Boolean> result) {
                                            try {
                                                // On success callback is told first and the dialog
                                                // then closes; a false result leaves the dialog open
                                                // behind the exists alert.
                                                if(result.getResult()) {
                                                    callback.onReturn(null);
                                                    dialog.dismiss();
                                                } else {
                                                    final int errorResId = isFolder ? R.string.folder_x_exists : R.string.file_x_exists;
                                                    Dialogs.showAlertDialog(context, R.string.error, ResUtils.getString(errorResId, editText));

                                                }
                                            } catch(Exception e) {
                                                Dialogs.showAlertDialog(context, e);
                                            }
                                        }
                                    };
                                    // Leading and trailing spaces are removed before renaming, so
                                    // " a.txt " becomes "a.txt".
                                    cancelable = explorer.rename(sef, editText.trim(), cb);
                                }
                            else {
                                if(cancelable != null)
                                    cancelable.cancel();
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Copies or moves the clipboard content into targetDir, depending on clipboard.isCopy(). The
     * source file system comes from the clipboard and the target from the argument. An empty
     * clipboard is only logged, with nothing shown to the user.
     */
    public static void pasteFromClipboard(final Clipboard clipboard, final FileSystem fileSystem, final SEFile targetDir) {
        if(fileSystem.isReadOnly(targetDir))
            SEApp.toast(ResUtils.getString(R.string.read_only_filesystem));
        else if(!clipboard.hasContent() || clipboard.selection.size() == 0)
            SELog.e("Attempt to paste an empty clipboard!");
        else {
            // The selection is read before clipboard.clear() below, and this list is what the
            // operation receives.
            final List<SEFile> selection = clipboard.selection.snapshot();

            execute(clipboard.isCopy() ? new CopyOperation(clipboard.fileSystem, selection, fileSystem, targetDir)
                    : new MoveOperation(clipboard.fileSystem, selection, fileSystem, targetDir));

            // Cleared right after execute() returns, without waiting for the operation, which only
            // starts once the executor is bound.
            clipboard.clear();
        }
    }

    /**
     * Same as pasteFromClipboard for an explicit selection, but returns the thread to the caller.
     * It returns null, with nothing started, when the target is read-only or the selection is
     * empty.
     */
    public static OperationThread paste(final Collection<SEFile> selection, final FileSystem sourceFs,
                                        final FileSystem targetFs, final SEFile targetDir, final boolean copy) {
        OperationThread thread = null;
        if(targetFs.isReadOnly(targetDir))
            SEApp.toast(ResUtils.getString(R.string.read_only_filesystem));
        else if(selection.isEmpty())
            SELog.e("Attempt to paste an empty list!");
        else {
            thread = copy ? new CopyOperation(sourceFs, selection, targetFs, targetDir)
                    : new MoveOperation(sourceFs, selection, targetFs, targetDir);
            execute(thread);
        }
        return thread;
    }

    /**
     * Asks for confirmation with a pluralised count; for example, 3 files use the item_count
     * plural for 3. A DeleteOperation is started only on confirmation. If
     * fileSystem.isFeatureSupported(4) is false, the read-only alert is shown instead of the
     * dialog.
     */
    public static void delete(final Context context, final FileSystem fileSystem, final Collection<SEFile> files, final AsyncReturn<Void> callback) {
        if(!fileSystem.isFeatureSupported(4))
            Dialogs.showAlertDialog(context, 0, R.string.read_only_filesystem);
        else {
            final String msg = ResUtils.formatStringAndQuantity(R.string.are_you_sure_you_want_to_delete_x_items,
                    R.plurals.item_count, files.size());
            Dialogs.showConfirmDialog(context, msg, R.string.delete, new Dialogs.DialogDismissListener() {
                @Override
                public void dialogDismiss(final SEDialog dialog, final int button, final String editText) {
                    // The dialog closes on every button; only button1 deletes.
                    dialog.dismiss();
                    if(button == R.id.button1) {
                        execute(new DeleteOperation(fileSystem, files));
                        // callback fires as soon as the operation is handed to execute(), not when
                        // the deletion finishes.
                        callback.onReturn(null);
                    }
                }
            });
        }
    }

    /**
     * Binding is asynchronous: the method returns before runOperation is called, and the thread
     * runs only once OperationExecutor delivers itself to onBind.
     */
    public static void execute(final OperationThread thread) {
        OperationExecutor.bind(new OperationExecutor.ServiceBinder() {
            @Override
            public void onBind(final OperationExecutor executor) {
                executor.runOperation(thread);
            }
        });
    }
}
