package com.velvatra.superexplorer2.panel.drawer;

import android.widget.TextView;

/**
 * An interface used to manage states for {@link DrawerAdapter} category headers.
 */
public interface CategoryController {
    /**
     * Invoked when header label of a given category is clicked
     * @param label a header view at adapter position
     * @param category a category at click position
     */
    void onHeaderClick(TextView label, Category category);

    /**
     * Invoked when the expander row of some category is clicked.
     * @param category a category which expander is clicked
     */
    void onExpanderClick(Category category);
}
