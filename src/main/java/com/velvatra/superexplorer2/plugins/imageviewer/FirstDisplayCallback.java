/*
 * Called with an ImageFragment through the display callback that PhotoAdapter hands out. It builds
 * a FileListLoader for the images of the same type next to the opened file, sorts them and sends
 * the result to the activity's ListCallback. The loader is stored on the activity, so PhotoAdapter
 * stops attaching this callback to fragments it creates afterwards.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;

class FirstDisplayCallback implements AsyncReturn<ImageFragment> {
    final ImageViewer activity;

    FirstDisplayCallback(ImageViewer activity) {
        this.activity = activity;
    }

    @Override
    public void onReturn(ImageFragment fragment) {

        int index = activity.getIntent().getIntExtra("panel_index", 0);
        DirectoryMetadata metadata = activity.getIntent().getParcelableExtra("metadata");
        // The sort order comes from the metadata extra when it has one. Otherwise it comes from
        // the panel's comparator for the parent folder on this filesystem.
        OrderedComparator<SEFile> sort = metadata != null ? metadata.getSort() : null;
        if(sort == null)
        {
            sort = Explorer.getComparator(index, activity.mFile.getParentId(), activity.mFileSystem.getDescriptor());
        }

        activity.mListLoader = new FileListLoader(activity.mFileSystem, FileTypeHelper.createFilter(activity.mFile.getName()), sort);
        activity.mListLoader.setCallback(activity.mListCallback);
        activity.mListLoader.execute(activity.mFile);
    }
}
