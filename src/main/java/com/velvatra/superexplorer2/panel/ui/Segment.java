/*
 * One breadcrumb tab: its inflated view, label and full path, plus helpers that restyle the view's
 * R.id.text TextView. The colours come from the owning Breadcrumb.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.Utils;

class Segment {
    final Breadcrumb breadcrumb;

    View view;

    CharSequence label;

    String path;

    Segment(Breadcrumb breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    /**
     * Hash and equality use path and label, matching Breadcrumb's lookup. Label must be non-null,
     * and a null path contributes 31.
     */
    @Override
    public int hashCode() {
        return label.hashCode() * (path == null ? 31 : path.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Segment) &&
                Utils.equals(this.path, ((Segment) o).path) &&
                this.label.equals(((Segment) o).label);
    }


    public void setText(CharSequence text) {
        ((TextView) view.findViewById(R.id.text)).setText(text);
    }

    public void setActive() {
        ((TextView) view.findViewById(R.id.text)).setTextColor(breadcrumb.activeTextColor);
    }

    /**
     * Restores the normal colour; callers use it to undo setActive.
     */
    public void resetState() {
        ((TextView) view.findViewById(R.id.text)).setTextColor(breadcrumb.normalTextColor);
    }


    public void setPadding(int left, int top, int right, int bottom) {
        // Padding goes on the inner text view, not on the segment view itself.
        view.findViewById(R.id.text).setPadding(left, top, right, bottom);
    }
}
