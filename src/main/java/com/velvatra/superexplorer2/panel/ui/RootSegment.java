/*
 * First breadcrumb segment. It carries the explorer's file system roots and the popup for
 * switching between them, which is null when there are fewer than two roots.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.support.v7.widget.ListPopupWindow;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.List;

class RootSegment extends Segment {
    ListPopupWindow rootsPopup;
    List<SEFile> roots;

    RootSegment(Breadcrumb breadcrumb) {
        super(breadcrumb);
    }
}
