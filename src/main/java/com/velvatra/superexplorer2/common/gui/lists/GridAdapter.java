package com.velvatra.superexplorer2.common.gui.lists;

import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;

/**
 * Adapter that an {@link SEGridView} can ask for a view only to measure a row, and tells when
 * the grid has been laid out (column count known).
 */
public interface GridAdapter {

    /** Like getView, for a position that holds an item; the view is only measured. */
    View getViewForMeasure(int position, View convertView, ViewGroup parent);

    void onAdapterViewReady(SolidListView listView);
}
