/*
 * Drawer category that lists FileSystemRoot entries, each drawn with its label and with its icon
 * inside a circular background. The view holder is created in onAttach, so getItemView relies on
 * the category being attached first.
 */
package com.velvatra.superexplorer2.filesystem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.panel.drawer.Category;

import java.util.List;

public class RootsCategory extends Category<FileSystemRoot> {
    private ListItemViewHolder mHolder;

    public RootsCategory() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mHolder = new ListItemViewHolder(context, R.layout.list_item_iconic_drawer);
    }

    @Override
    public void onDetach(Context context) {
        super.onDetach(context);
    }

    public void setRoots(List<FileSystemRoot> roots) {
        setData(roots);
    }

    @Override
    public String getTitle() {
        return "Roots";
    }

    @Override
    public int getCollapseItemCount() {
        return getRealItemCount();
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    protected View getItemView(FileSystemRoot fileSystemRoot, View convertView, ViewGroup parent) {
        convertView = mHolder.setConvertView(convertView, parent);

        mHolder.getTextView(R.id.title).setText(fileSystemRoot.getLabel());

        // Wrapped icons are cached per root, so each CircleBackgroundDrawable is built once and
        // then reused when rows are recycled.
        Drawable icon = mIconCache.get(fileSystemRoot);
        if (icon == null) {
            icon = new CircleBackgroundDrawable(
                    fileSystemRoot.getIcon(mIconVariant));
            mIconCache.put(fileSystemRoot, icon);
        }
        mHolder.getImageView(R.id.image).setImageDrawable(icon);
        return convertView;
    }
}
