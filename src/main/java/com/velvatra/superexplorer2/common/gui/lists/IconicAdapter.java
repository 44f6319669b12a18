package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose rows show the item's text (toString) and its icon. The icon goes into an
 * ImageView, or left of the text when the icon target is a TextView (then sized by the icon
 * bounds).
 */
public class IconicAdapter<T> extends ArrayAdapter<T> {

    /** An item with an icon; the label is its toString. */
    public interface IconicItem {
        Drawable getIcon();
    }

    public static class SimpleIconicItem implements IconicItem {
        private final String label;
        private final Drawable icon;

        public SimpleIconicItem(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final int iconTargetId;
    private Rect iconBounds;

    public IconicAdapter(Context context) {
        this(context, R.layout.list_item_iconic, R.id.title, R.id.image, new ArrayList<T>());
    }

    public IconicAdapter(Context context, int layout, int textId, int iconTargetId, List<T> items) {
        super(context, layout, textId, items);
        this.iconTargetId = iconTargetId;
    }

    /** Bounds of icons drawn beside text. */
    public IconicAdapter<T> setIconBounds(Rect bounds) {
        iconBounds = bounds;
        notifyDataSetChanged();
        return this;
    }

    /** Icons beside text get the standard list icon size. */
    public IconicAdapter<T> setDefaultIconBounds() {
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.listItemIconSize);
        return setIconBounds(new Rect(0, 0, size, size));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        T item = getItem(position);
        Drawable icon = item instanceof IconicItem ? ((IconicItem) item).getIcon() : null;
        View target = row.findViewById(iconTargetId);
        if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(icon);
        } else if (target instanceof TextView) {
            if (icon != null) {
                icon = icon.mutate();
                if (iconBounds != null) {
                    icon.setBounds(iconBounds);
                } else {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }
                ((TextView) target).setCompoundDrawablePadding(iconBounds != null ? iconBounds.width() / 3 : 0);
            }
            ((TextView) target).setCompoundDrawables(icon, null, null, null);
        }
        return row;
    }
}
