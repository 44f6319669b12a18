package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

/**
 * ArrayAdapter of rows with the item's text (toString) and an icon the thumbnail manager loads
 * in the background with the given creator. Rows are CheckableRelativeLayouts.
 */
public class LazyIconicAdapter<T extends StringIdentity> extends ArrayAdapter<T> {

    private final ThumbnailCreator creator;

    public LazyIconicAdapter(Context context, ThumbnailCreator creator) {
        super(context, R.layout.list_item_iconic, R.id.title);
        this.creator = creator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ImageView image = (ImageView) row.findViewById(R.id.image);
        if (image != null) {
            ThumbnailManager.getInstance().displayThumbnail(getItem(position), creator, image, null);
        }
        return row;
    }
}
