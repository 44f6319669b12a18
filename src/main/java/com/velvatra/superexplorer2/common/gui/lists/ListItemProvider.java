/*
 * Creates row views for a file list according to its list type and fills them with file data. The
 * constructor sets up a view holder whose createView builds rows in code, picks a display rule,
 * and sets column width and count when the list is a GridView with a resizer. An adapter calls
 * getView, which hands back a row and leaves it current in the holder. fill and setVisibility then
 * act on that current row, so they must follow the getView for the same position. Texts and
 * thumbnails come from a replaceable decorator, while clipboard data only changes each row's
 * opacity.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.gui.CheckableRelativeLayout;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.display.DefaultDisplayRule;
import com.velvatra.superexplorer2.thumbs.display.DisplayRule;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Builds and fills the rows of a file list for one list type. getView makes the row current,
 * fill then writes a file into it through the decorator. Rows are Checkable, so adapters can
 * show checked files. Files on the clipboard are drawn faded.
 */
public class ListItemProvider {

    /**
     * The list being filled; its context builds the rows, and its adapter is refreshed when
     * clipboard data changes.
     */
    protected final SolidListView listView;
    protected final ListType listType;
    /**
     * May be null; when set, it sizes every returned row and the grid's columns.
     */
    protected final ListResizer resizer;
    /**
     * Holds the row from the latest getView; fill and setVisibility work on that row.
     */
    private final ListItemViewHolder viewHolder;
    private final DisplayRule displayRule;
    private FileSystem fileSystem;
    /**
     * Never null, because setListItemDecorator replaces null with a plain decorator.
     */
    private ListItemDecorator decorator = new ListItemDecorator();
    /**
     * Files drawn faded; null means no file is faded.
     */
    private SelectionData<SEFile> clipboardData;

    public ListItemProvider(SolidListView listView, ListType listType, ListResizer resizer) {
        this.listView = listView;
        this.listType = listType;
        this.resizer = resizer;
        final Context context = listView.getContext();
        // Rows are built in code by createRow rather than inflated; the context is captured as
        // final for the anonymous class.
        viewHolder = new ListItemViewHolder(context, 0) {
            @Override
            protected View createView(ViewGroup parent) {
                return createRow(context);
            }
        };
        // Gallery tiles crop thumbnails to fill the tile; every other list type uses the default
        // rule.
        displayRule = listType == ListType.GALLERY ? new GalleryDisplayRule() : new DefaultDisplayRule();

        if (listView instanceof GridView && resizer != null) {
            GridView grid = (GridView) listView;
            // A width of 0 or less keeps the grid's own width and falls back to one column; a
            // positive width also takes the resizer's column count.
            int width = resizer.getColumnWidth();
            if (width > 0) {
                grid.setColumnWidth(width);
            }
            grid.setNumColumns(width > 0 ? resizer.getColumnCount() : 1);
            // Columns stretch to share the leftover width equally.
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }
    }

    public View getView(View convertView, ViewGroup parent) {
        // The holder returns the row to use and remembers it as current for fill and
        // setVisibility.
        View row = viewHolder.setConvertView(convertView, parent);
        if (resizer != null) {
            // The resizer is applied on every call, so recycled rows also follow its current
            // settings.
            resizer.apply(row);
        }
        return row;
    }

    /** Writes the file into the row returned by the last getView. */
    public void fill(SEFile file) {
        // Texts are set first, then the thumbnail; both calls receive this provider, so the
        // decorator can reach the current row, list type and file system through its getters.
        decorator.setDetails(this, file);
        decorator.displayThumbnail(this, file);
        View row = viewHolder.getConvertView();
        // A file found in clipboardData.items by contains (equals) gets 0.5 alpha and any other
        // file gets 1, which also undoes the fade left on a recycled row.
        boolean onClipboard = clipboardData != null && clipboardData.items != null && clipboardData.items.contains(file);
        row.setAlpha(onClipboard ? 0.5f : 1f);
    }

    /** Shows or hides the content of the current row; the row keeps its size. */
    public void setVisibility(int visibility) {
        // Acts on the row's direct children rather than on the row itself; a row that is not a
        // ViewGroup is left untouched.
        View row = viewHolder.getConvertView();
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getId() == R.id.subtitle3 && visibility == View.VISIBLE) {
                    continue; // the decorator decides whether the third line shows
                }
                child.setVisibility(visibility);
            }
        }
    }

    public void setClipboardData(SelectionData<SEFile> data) {
        clipboardData = data;
        // A header-wrapped adapter is unwrapped first; a BaseAdapter is told its data changed so
        // visible rows are filled again, and any other adapter only gets the list invalidated.
        android.widget.ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
        } else if (listView instanceof View) {
            ((View) listView).invalidate();
        }
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public ListItemDecorator getListItemDecorator() {
        return decorator;
    }

    public void setListItemDecorator(ListItemDecorator decorator) {
        this.decorator = decorator != null ? decorator : new ListItemDecorator();
    }

    public ListType getListType() {
        return listType;
    }

    public int getNumColumns() {
        // Reads the live column count from the list, not from the resizer.
        return listView.getNumColumns();
    }

    public ListItemViewHolder getViewHolder() {
        return viewHolder;
    }

    public DisplayRule getDisplayRule() {
        return displayRule;
    }

    /**
     * Row layouts: image, title and subtitles with the ids the resizers and decorators use.
     */
    protected View createRow(Context context) {
        // 8dp in pixels, used for the row padding and for the gallery caption padding.
        int margin = ResUtils.convertDpToPx(8);
        CheckableRelativeLayout row;
        ImageView image = new ImageView(context);
        image.setId(R.id.image);
        TextView title = newText(context, R.id.title, 16);
        RelativeLayout.LayoutParams lp;

        // Every layout gives the image R.id.image and the title R.id.title; only the default
        // layout adds the three subtitle lines.
        switch (listType) {
            case GRID: {
                row = new CheckableRelativeLayout(context);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Grid: a 64dp-high icon on top, with a centred title of up to two lines under it.
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResUtils.convertDpToPx(64));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                row.addView(image, lp);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setSingleLine(false);
                title.setMaxLines(2);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.image);
                row.addView(title, lp);
                break;
            }
            case GALLERY: {
                row = new CheckableRelativeLayout(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Gallery: a 160dp cropped image, with the title as a translucent dark caption
                // over its bottom edge.
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResUtils.convertDpToPx(160));
                row.addView(image, lp);
                title.setTextColor(0xFFFFFFFF);
                title.setBackgroundColor(0x88000000);
                title.setPadding(margin, margin / 2, margin, margin / 2);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                row.addView(title, lp);
                break;
            }
            case COMPACT:
            case HYBRID_COMPACT: {
                // Compact types: a 24dp icon with a single title line centred beside it.
                row = new GridCell(context);
                lp = new RelativeLayout.LayoutParams(ResUtils.convertDpToPx(24), ResUtils.convertDpToPx(24));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                row.addView(image, lp);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.image);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                row.addView(title, lp);
                break;
            }
            default: {
                // Default: a 40dp icon, the title on top, subtitle2 at the right edge with
                // subtitle1 filling the space to its left, and subtitle3 below, hidden until the
                // decorator shows it.
                row = new GridCell(context);
                lp = new RelativeLayout.LayoutParams(ResUtils.convertDpToPx(40), ResUtils.convertDpToPx(40));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                row.addView(image, lp);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.image);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                row.addView(title, lp);

                TextView subtitle2 = newText(context, R.id.subtitle2, 12);
                subtitle2.setAlpha(0.7f);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.title);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                row.addView(subtitle2, lp);

                TextView subtitle1 = newText(context, R.id.subtitle1, 12);
                subtitle1.setAlpha(0.7f);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.title);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.image);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.subtitle2);
                row.addView(subtitle1, lp);

                TextView subtitle3 = newText(context, R.id.subtitle3, 12);
                subtitle3.setAlpha(0.7f);
                subtitle3.setVisibility(View.GONE);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.subtitle1);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.image);
                row.addView(subtitle3, lp);
                break;
            }
        }
        // AbsListView parameters are the kind list and grid parents take for adapter rows; the
        // height wraps the content.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(margin, margin, margin, margin);
        return row;
    }

    private static TextView newText(Context context, int id, int sp) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setSingleLine(true);
        // Long texts are shortened in the middle, so both their start and their end stay visible.
        text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return text;
    }

    /** Gallery tiles are filled by thumbnails; icons stay centred. */
    static class GalleryDisplayRule extends DefaultDisplayRule {
        @Override
        public void displayThumbnail(Thumbnail thumb, ImageView view) {
            // The scale type is set after the default rule runs, overriding whatever that rule
            // chose.
            super.displayThumbnail(thumb, view);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void displayIcon(Drawable source, ImageView to) {
            // Icons bypass the default rule and are shown as they are, scaled down only when
            // larger than the tile.
            to.setImageDrawable(source);
            to.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }
}
