/*
 * Receives the sorted sibling list. A non-null list replaces the activity's images and refreshes
 * the pager; null is reported through onError with no exception.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.List;

class ListCallback implements AsyncReturn<List<SEFile>> {
    final ImageViewer activity;

    ListCallback(ImageViewer activity) {
        this.activity = activity;
    }

    @Override
    public void onReturn(List<SEFile> files) {
        if (files != null) {
            activity.mAllImages = files;
            activity.showImages();
        } else {
            activity.onError(null);
        }
    }
}
