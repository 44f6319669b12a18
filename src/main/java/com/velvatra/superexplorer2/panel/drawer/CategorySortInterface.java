package com.velvatra.superexplorer2.panel.drawer;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.preferences.Preferences;

/**
 * An interface for sortable drawer elements, regardless of their underlying type.
 */
public interface CategorySortInterface {
    /**
     * An enumeration which tells category how to sort its elements.
     */
    enum Mode {
        /**
         * Each mode carries the id of the menu action that selects it.
         */
        by_time(R.id.action_sort_by_time),
        by_name(R.id.action_sort_by_name),
        by_usage(R.id.action_sort_by_usage),
        by_custom(R.id.action_sort_custom);

        private int id;

        public static Mode fromPreferences() {
            // The preference holds an ordinal. Reordering the constants changes what saved values
            // mean, and a value outside 0..3 throws.
            return values()[Preferences.get("bookmark_sort", 0)];
        }

        Mode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    int getPosition();

    int getUsageCount();

    /**
     * A human readable name which might be used for display.
     * @return label
     */
    CharSequence getLabel();

    long getId();

}
