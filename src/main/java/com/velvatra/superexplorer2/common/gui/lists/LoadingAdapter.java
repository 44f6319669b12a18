/*
 * Adapter whose item list doubles as its loading flag. While the list is null it reports one
 * disabled loading row. Once setItems passes a list, it reports one row per element, built by
 * onGetView. Passing null again returns it to the loading state, and subclasses override onGetView
 * to draw their items.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;

import java.util.List;

/**
 * Adapter that shows a single loading row until its items are set; then one row per item from
 * onGetView.
 */
public class LoadingAdapter<T> extends BaseAdapter {

    private List<T> items;

    public LoadingAdapter() {
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isLoading() {
        return items == null;
    }

    @Override
    public int getCount() {
        // While loading, the single position 0 is the loading row, which is why getItem returns
        // null for it.
        return items == null ? 1 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items != null;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the loading row and the item rows in separate recycling pools, so
        // onGetView is never handed the loading row as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the loading row and type 0 is every item row.
        return items == null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items == null) {
            return convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loading, parent, false);
        }
        return onGetView(position, convertView, parent);
    }

    /** Row of a loaded item; shows its text by default. */
    protected View onGetView(int position, View convertView, ViewGroup parent) {
        // A convertView that is not a TextView is not reused; a new simple list row is inflated
        // instead.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
