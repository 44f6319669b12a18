/*
 * Handles a choice in the roots popup by reporting the matching root to the breadcrumb listener
 * and closing the popup.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.List;

class RootItemClickListener implements AdapterView.OnItemClickListener {
    final Breadcrumb breadcrumb;

    RootItemClickListener(Breadcrumb breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // notify listener with selected root
        if (breadcrumb.listener != null) {
            // Index 0 is always a RootSegment after updatePathView, and the popup rows follow the
            // order of its roots list.
            RootSegment segment = (RootSegment) breadcrumb.segments.get(0);
            List<SEFile> rootFileList = segment.roots;
            breadcrumb.listener.onRootSelect(rootFileList.get(position));
            // The popup is dismissed only when a listener exists.
            segment.rootsPopup.dismiss();
        }
    }
}
