/*
 * Maps each style name that PluginLayoutInflater accepts in a view tag to the framework attributes
 * it reads from that style. applyStyle passes the array to obtainStyledAttributes and switches on
 * its entries, so an attribute missing from a style's list is never applied, even when the style
 * resource defines it. The constructor builds the whole table and sorts every array ascending in
 * place.
 */
package com.velvatra.superexplorer2.common.plugin.ui;

import java.util.Arrays;
import java.util.HashMap;

public class StyleMap {

    /**
     * Keys are style resource names in the app package. Values are attribute id arrays, and after
     * construction each one is sorted ascending.
     */
    private HashMap<String, int[]> mStyleAttrsMap;


    public StyleMap() {

        mStyleAttrsMap = new HashMap<>();

        mStyleAttrsMap.put(
                "tableKey",
                new int[] {
                        android.R.attr.paddingTop,
                        android.R.attr.paddingLeft,
                        android.R.attr.paddingBottom,
                        android.R.attr.textAppearance
                });

        mStyleAttrsMap.put(
                "tableValue",
                new int[]{
                        android.R.attr.paddingTop,
                        android.R.attr.paddingLeft,
                        android.R.attr.paddingBottom,
                        android.R.attr.textAppearance,
                        android.R.attr.textColor
                });

        mStyleAttrsMap.put(
                "header",
                new int[]{
                        android.R.attr.paddingRight,
                        android.R.attr.paddingLeft,
                        android.R.attr.textAppearance,
                        android.R.attr.textColor,
                        android.R.attr.gravity,
                        android.R.attr.layout_width,
                        android.R.attr.layout_height
                });

        mStyleAttrsMap.put(
                "button",
                new int[]{
                        android.R.attr.paddingRight,
                        android.R.attr.paddingLeft,
                        android.R.attr.textAppearance,
                        android.R.attr.textColor,
                        android.R.attr.gravity,
                        android.R.attr.layout_width,
                        android.R.attr.layout_height,
                        android.R.attr.layout_margin,
                        android.R.attr.background,
                        android.R.attr.minWidth,
                        android.R.attr.textAllCaps
                });


        // obtainStyledAttributes expects the attribute arrays in ascending order
        for (int[] attrs : mStyleAttrsMap.values()) {
            // Sorting mutates the arrays stored in the map, so the order written above is not the
            // order callers receive.
            Arrays.sort(attrs);
        }

    }

    /**
     * Returns the stored array itself, so a caller that changes it changes later lookups. A name
     * that is not in the table gives null.
     */
    public int[] getForStyle(String styleId) {
        return mStyleAttrsMap.get(styleId);
    }

}
