/*
 * Registers the recent-files plugin and records opened files in the database. add() works on the
 * AsyncTask thread pool: it unwraps virtual files and skips non-local or hidden ones. It then
 * drops the oldest rows below fifty and inserts the path with the current time.
 */
package com.velvatra.superexplorer2.plugins.recents;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public class Recents extends LocalPlugin {

    private static final int MAX_HISTORY_RECORDS = 50;

    public static void add(final SEFile file) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                SEFile _file = file;
                // Virtual files are replaced by their real file, so the stored path points at the
                // underlying file.
                if (file instanceof VirtualFile) {
                    _file = ((VirtualFile) file).getRealFile();
                }
                if (_file.isLocal() && !isHidden(_file)) {
                    RecentFilesTable table =
                            (RecentFilesTable) SEDatabase.getInstance().getTable(RecentFilesTable.NAME);
                    int count = table.count();
                    if (count >= MAX_HISTORY_RECORDS) {
                        // Drop the oldest entries to make room for the new one
                        while (count-- >= MAX_HISTORY_RECORDS) {
                            table.delete(
                                    RecentFilesTable.TIME + "=(SELECT MIN(" + RecentFilesTable.TIME
                                            + ") FROM " + RecentFilesTable.NAME + ")",
                                    null,
                                    false
                            );
                        }
                    }

                    // A result of zero or less is treated as a failed insert and is only logged.
                    if (table.insert(new RecentFile(0, _file.getPath(), System.currentTimeMillis())) <= 0) {
                        SELog.w("Unable to insert file: " + _file);
                    }
                }
            }
        });
    }

    static boolean isHidden(SEFile file) {
        boolean hidden = true;
        String path = file.getParentPath();
        // A file counts as hidden when its parent path contains any dot, as in /sdcard/.cache or
        // /sdcard/a.b, or when its name starts with a dot; a media file that passes these checks
        // is still hidden if no MediaStore uri is found for it.
        if (!path.contains(".") && file.getName().charAt(0) != '.') {
            hidden = false;
            if (FileTypeHelper.isMedia(file.getName())) {
                if (Utils.getMediaStoreUri(file) == null) {
                    hidden = true;
                }
            }
        }

        return hidden;
    }

    @Override
    protected String getPluginName() {
        return ResUtils.getString(R.string.recent_files);
    }

    @Override
    public PluginInterface getInterface(Identifier id) {
        return new RecentFiles(this, id);
    }

    @Override
    public int getInterfaceCount(int type) {
        // The count is one whatever type is asked for.
        return 1;
    }

    @Override
    public int getTypes() {
        return 8;
    }

}
