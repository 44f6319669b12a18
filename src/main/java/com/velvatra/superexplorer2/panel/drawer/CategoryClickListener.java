package com.velvatra.superexplorer2.panel.drawer;

/**
 * A listener for when some element inside {@link DrawerAdapter} category is clicked.
 * @param <T> the type of items handled by the category
 */
public interface CategoryClickListener<T> {
    /**
     * index is the position within the category's items, not the adapter position.
     */
    void onItemClick(int index, Category<T> category);
}
