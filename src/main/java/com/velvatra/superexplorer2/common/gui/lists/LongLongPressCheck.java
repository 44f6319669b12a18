package com.velvatra.superexplorer2.common.gui.lists;

import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.common.interfaces.SolidListView.OnItemLongLongClickListener;

/**
 * Posted on touch down; when it runs the finger has stayed on the item long enough, so the
 * long long click listener is told.
 */
class LongLongPressCheck implements Runnable {

    private final AdapterView<?> adapterView;
    private final View view;
    private final int position;
    private final OnItemLongLongClickListener listener;

    LongLongPressCheck(AdapterView<?> adapterView, View view, int position, OnItemLongLongClickListener listener) {
        this.adapterView = adapterView;
        this.view = view;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onItemLongLongClick(adapterView, view, position, adapterView.getItemIdAtPosition(position));
        }
    }
}
