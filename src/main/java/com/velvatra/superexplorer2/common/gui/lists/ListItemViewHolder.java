package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;

/**
 * Inflates a row layout (or reuses a recycled row) and caches the row's child views by id, so
 * filling a row needs no findViewById. Holds the row last passed through setConvertView.
 */
public class ListItemViewHolder {

    protected final LayoutInflater inflater;
    protected final int layout;
    private View row;
    private SparseArray<View> views;

    public ListItemViewHolder(Context context, int layout) {
        this(LayoutInflater.from(context), layout);
    }

    public ListItemViewHolder(LayoutInflater inflater, int layout) {
        this.inflater = inflater;
        this.layout = layout;
    }

    /**
     * Makes convertView (or a new row when it is null) the current row and returns it.
     */
    @SuppressWarnings("unchecked")
    public View setConvertView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }
        Object tag = convertView.getTag(layout == 0 ? R.id.view_holder : layout);
        if (tag instanceof SparseArray) {
            views = (SparseArray<View>) tag;
        } else {
            views = new SparseArray<>();
            convertView.setTag(layout == 0 ? R.id.view_holder : layout, views);
        }
        row = convertView;
        return convertView;
    }

    /** Creates a new row; inflates the layout by default. */
    protected View createView(ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }

    public View getConvertView() {
        return row;
    }

    public View getView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = row.findViewById(id);
            views.put(id, v);
        }
        return v;
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }
}
