/*
 * Supplies section header views by inflating a header layout and setting each section's title as
 * its text, casting the view to TextView.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;

public class SimpleHeaderViewProvider extends HeaderViewProvider {

    public SimpleHeaderViewProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // Inflated without attaching; the list adds the view itself.
        return inflater.inflate(R.layout.textview_header, parent, false);
    }

    @Override
    public void onPrepareView(View v, Section section) {
        ((TextView)v).setText(section.title);
    }
}
