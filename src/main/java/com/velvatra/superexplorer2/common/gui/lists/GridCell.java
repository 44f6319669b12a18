package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.common.gui.CheckableRelativeLayout;

/**
 * Row root of list-like rows (detailed, compact). When such rows sit in a grid with more than
 * one column, each cell draws a thin divider on its right side unless it is the last column.
 */
public class GridCell extends CheckableRelativeLayout {

    private int columns = 1;
    private int column;
    private final Paint dividerPaint = new Paint();

    public GridCell(Context context) {
        super(context);
        dividerPaint.setColor(0x1F808080);
    }

    /**
     * Tells the cell where it sits in the grid.
     */
    public void setLocation(ViewGroup grid, int columns, int row, int column) {
        if (this.columns != columns || this.column != column) {
            this.columns = columns;
            this.column = column;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (columns > 1 && column < columns - 1) {
            int inset = getHeight() / 5;
            canvas.drawRect(getWidth() - 1, inset, getWidth(), getHeight() - inset, dividerPaint);
        }
    }
}
