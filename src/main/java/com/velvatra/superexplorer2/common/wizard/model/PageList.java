/*
 * Ordered list of pages that searches and flattens by handing off to each page in turn, so branch
 * pages apply their own overrides to their nested pages.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import java.util.ArrayList;

public class PageList extends ArrayList<Page> {
    public PageList() {
        super();
    }
 
    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }

    /**
     * Returns the first match in list order, or null.
     */
    public Page findByKey(String key) {
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null)
                return found;
        }

        return null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page page : this) {
            page.flattenCurrentPageSequence(dest);
        }
    }
}
