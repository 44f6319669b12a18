package com.velvatra.superexplorer2.plugins.imageviewer;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.StreamFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.util.MergeSort;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An {@link AsyncTask} for loading the {@link SEFile}s in the parent directory of a given
 * {@link SEFile} of a {@link FileSystem}.
 * <p>
 * The directory listing is filtered with a {@link FileFilter} and sorted with an
 * {@link OrderedComparator}. Local files under /data, stream files and failed listings fall back
 * to the given files.
 */
public class FileListLoader extends AsyncTask<SEFile, Void, List<SEFile>> {

    private FileSystem mFileSystem;

    private AsyncReturn<List<SEFile>> mCallback;

    private List<SEFile> mResult;

    private FileFilter mFileFilter;

    private OrderedComparator<SEFile> mComparator;

    public FileListLoader(FileSystem fileSystem, FileFilter fileFilter) {
        this(fileSystem, fileFilter, new FileNameComparator());
    }

    public FileListLoader(FileSystem fileSystem, FileFilter fileFilter, OrderedComparator<SEFile> comparator) {
        mFileSystem = fileSystem;
        mFileFilter = fileFilter;
        mComparator = comparator;
    }


    /**
     * Sets the {@link AsyncReturn} for this {@link AsyncTask}. By default no callback is set for an
     * {@link FileListLoader}.
     *
     * @param callback the {@link AsyncReturn} to set for this {@link AsyncTask}
     */
    public void setCallback(AsyncReturn<List<SEFile>> callback) {
        // The callback is only invoked if it is set before onPostExecute runs.
        mCallback = callback;
    }

    /**
     * Gets the result of this {@link AsyncTask} after its {@link #doInBackground(SEFile...)}
     * operation has finished and {@link #onPostExecute(List)} has been called.
     *
     * @return the result of the task's {@link #doInBackground(SEFile...)} operation
     * @see #setCallback(AsyncReturn)
     */
    public List<SEFile> getResult() {
        return mResult;
    }

    /**
     * Loads the {@link List} of {@link SEFile}s in the parent directory of the first given
     * {@link SEFile}.
     *
     * @param files the given {@link SEFile}s, the first of which determines the directory
     * @return the resulting {@link List} of loaded {@link SEFile}s
     */
    @Override
    protected List<SEFile> doInBackground(SEFile... files) {
        List<SEFile> tmp;
        // files must hold at least one element, because the first one decides the directory.
        SEFile template = files[0];

        // Files under /data are not listed. The given files are returned as they are.
        if (template.isLocal() && template.getPath().startsWith("/data")) {
            tmp = new ArrayList<>(Arrays.asList(files));
        } else if (template instanceof StreamFile) {
            tmp = new ArrayList<>(Arrays.asList(template));
        } else {
            try {
                // The parent is rebuilt from the first file's parent path and parent id.
                SEFile sefile = SEFile.fromPath(template.getParentPath()).setType(SEFile.Type.DIRECTORY).setId(template.getParentId());
                SEFile parent = mFileSystem.getFileInstance(sefile.getPath(), sefile);
                tmp = mFileSystem.list(parent, mFileFilter);
                MergeSort.sort(tmp, mComparator);

                // The result is the whole filtered directory, not just the given files.
                return tmp;
            } catch (SEException e) {
                SELog.w(e);
            } catch (InterruptedException e) {
                // Interruption is logged at info level and falls back to the given files like any
                // other failure.
                SELog.i(e);
            }

            // if listing the directory fails, we just return the given files.
            tmp = new ArrayList<>(Arrays.asList(files));
        }

        return tmp;
    }

    /**
     * Sets the result of this {@link AsyncTask} and calls the callback if it has been set
     *
     * @param fileSEFiles the result of this {@link AsyncTask}
     */
    @Override
    protected void onPostExecute(List<SEFile> fileSEFiles) {
        // This runs on the main thread. getResult() returns null until this point.
        mResult = fileSEFiles;
        if (mCallback != null) {
            mCallback.onReturn(mResult);
        }
    }
}
