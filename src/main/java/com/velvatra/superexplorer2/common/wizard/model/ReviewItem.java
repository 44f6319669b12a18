/*
 * Read-only row for the review screen, holding a title, a display value, the key of the page it
 * came from and a weight.
 */
package com.velvatra.superexplorer2.common.wizard.model;

public class ReviewItem {
    private String title;
    private String pageKey;
    private String displayValue;
    private int weight;

    /**
     * Weight defaults to 0 when not given.
     */
    public ReviewItem(String title, String displayValue, String pageKey) {
        this(title, displayValue, pageKey, 0);
    }
    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
        this.title = title;
        this.displayValue = displayValue;
        this.pageKey = pageKey;
        this.weight = weight;
    }

    public String getDisplayValue() {
        return displayValue;
    }
    public String getPageKey() {
        return pageKey;
    }
    public String getTitle() {
        return title;
    }

    public int getWeight() { return weight; }

}
