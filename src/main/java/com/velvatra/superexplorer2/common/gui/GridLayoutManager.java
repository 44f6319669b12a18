/*
 * Builds a two-column table of TextViews inside a GridLayout and keeps the views of each row in a
 * list, so cells can be read back, given new text or removed later. Each add call takes its row
 * number from the size of that list. Headers and rows are therefore numbered together, and the
 * number returned is the one getCell, getHeader, updateCell and clearAfter take. The constructor
 * forces two columns, and every cell either spans both columns or sits in column 0 or 1.
 */
package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a two column GridLayout with text rows: headers spanning both columns, label/value
 * rows, and single cells spanning both columns. Headers and rows share one row numbering.
 */
public class GridLayoutManager {

    /** Text size (sp) and color of the cells of a row; 0 means the default. */
    public static class RowStyle {
        final float textSize;
        final int color;

        public RowStyle(float textSizeSp) {
            this(textSizeSp, 0);
        }

        /**
         * An int argument picks this constructor over the float one, so RowStyle(14) sets a color
         * and RowStyle(14f) sets a text size.
         */
        public RowStyle(int color) {
            this(0f, color);
        }

        /**
         * With both given, the int size is widened to a float sp value.
         */
        public RowStyle(int textSizeSp, int color) {
            this((float) textSizeSp, color);
        }

        private RowStyle(float textSizeSp, int color) {
            this.textSize = textSizeSp;
            this.color = color;
        }
    }

    private final GridLayout grid;
    private final List<View[]> rows = new ArrayList<>();
    /**
     * This is 8dp in pixels. It is the base of the header padding (16dp above, 8dp below) and of
     * the cell margins (4dp above and below, 16dp after a label).
     */
    private final int margin = ResUtils.convertDpToPx(8);

    public GridLayoutManager(GridLayout grid) {
        this.grid = grid;
        grid.setColumnCount(2);
    }

    public int addHeader(String title) {
        return addHeader(title, 0);
    }

    /**
     * Adds a header row; layout, when not 0, is the layout of the header (a TextView).
     */
    public int addHeader(String title, int layout) {
        Context context = grid.getContext();
        TextView header;
        if (layout != 0) {
            header = (TextView) LayoutInflater.from(context).inflate(layout, grid, false);
        } else {
            header = new TextView(context);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(SEResources.getMainColor());
            header.setPadding(0, margin * 2, 0, margin);
        }
        header.setText(title);
        // The row number is the count of rows added so far, so it matches the GridLayout row index
        // until clearAfter or clear shrink the list.
        int row = rows.size();
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(0, 2, 1f));
        // Width 0 with the column weight of 1 makes the header take the full width of both columns
        // rather than its text width.
        lp.width = 0;
        grid.addView(header, lp);
        rows.add(new View[]{header});
        return row;
    }

    public int addRow(String... cells) {
        return addRow(null, cells);
    }

    /**
     * Adds a row: one cell spans both columns, two cells are label and value. A null cell stays
     * empty.
     */
    public int addRow(RowStyle style, String... cells) {
        int row = rows.size();
        // The array has at least one slot, so a call with no cells still records a row (holding a
        // null view) and keeps the numbering. With more than two cells only the first two are
        // shown and the remaining slots stay null.
        View[] views = new View[Math.max(cells.length, 1)];
        if (cells.length == 1) {
            views[0] = addCell(style, cells[0], row, GridLayout.spec(0, 2, 1f), false);
        } else {
            for (int col = 0; col < cells.length && col < 2; col++) {
                views[col] = addCell(style, cells[col], row,
                        col == 0 ? GridLayout.spec(0) : GridLayout.spec(1, 1f), col == 0);
            }
        }
        rows.add(views);
        return row;
    }

    private TextView addCell(RowStyle style, String text, int row, GridLayout.Spec column, boolean label) {
        TextView cell = new TextView(grid.getContext());
        cell.setText(text);
        // Labels (column 0 of a two-cell row) are drawn at 70% alpha to set them apart from their
        // values.
        if (label) {
            cell.setAlpha(0.7f);
        }
        if (style != null) {
            if (style.textSize > 0) {
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
            }
            if (style.color != 0) {
                cell.setTextColor(style.color);
            }
        }
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row), column);
        // Value cells get width 0 so the weighted column 1, or the spanned pair, sizes them; label
        // cells keep their text width.
        if (!label) {
            lp.width = 0;
        }
        lp.setMargins(0, margin / 2, label ? margin * 2 : 0, margin / 2);
        grid.addView(cell, lp);
        return cell;
    }

    public View getCell(int row, int col) {
        View[] views = rows.get(row);
        // Returns null for a column past the row's views, such as column 1 of a header or of a
        // one-cell row.
        return col < views.length ? views[col] : null;
    }

    public View getHeader(int row) {
        return rows.get(row)[0];
    }

    public void updateCell(int row, int col, String text) {
        View cell = getCell(row, col);
        // Null cells and views that are not TextViews are left as they are.
        if (cell instanceof TextView) {
            ((TextView) cell).setText(text);
        }
    }

    public void clear() {
        grid.removeAllViews();
        rows.clear();
    }

    /** Removes the rows after the given row. */
    public void clearAfter(int row) {
        // Keeps rows 0 to row and removes the non-null views of each later row from the grid,
        // starting with the last row; clearAfter(-1) removes every row.
        while (rows.size() > row + 1) {
            for (View v : rows.remove(rows.size() - 1)) {
                if (v != null) {
                    grid.removeView(v);
                }
            }
        }
    }
}
