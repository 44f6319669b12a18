/*
 * Delegates every decorator call to another decorator given at construction, or to a plain
 * ListItemDecorator when null is passed. A subclass overrides only the calls it wants to change.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Passes every call to another decorator, so a subclass can change one part of the rows of
 * an explorer and keep its plugin's decoration.
 */
public class ListItemDecoratorWrapper extends ListItemDecorator {

    private final ListItemDecorator wrapped;

    public ListItemDecoratorWrapper(ListItemDecorator wrapped) {
        this.wrapped = wrapped != null ? wrapped : new ListItemDecorator();
    }

    @Override
    public void setSpan(String filterText) {
        wrapped.setSpan(filterText);
    }

    /**
     * setDetails is delegated whole, so the wrapped decorator uses its own getters. A subclass
     * that overrides only a getter such as getTitle changes direct calls to it, but not what
     * setDetails writes into the row.
     */
    @Override
    public void setDetails(ListItemProvider provider, SEFile file) {
        wrapped.setDetails(provider, file);
    }

    @Override
    protected CharSequence getTitle(SEFile file) {
        return wrapped.getTitle(file);
    }

    @Override
    protected CharSequence getSubtitle1(SEFile file) {
        return wrapped.getSubtitle1(file);
    }

    @Override
    protected CharSequence getSubTitle2(SEFile file) {
        return wrapped.getSubTitle2(file);
    }

    @Override
    protected CharSequence getSubTitle3(SEFile file) {
        return wrapped.getSubTitle3(file);
    }

    @Override
    public void displayThumbnail(ListItemProvider provider, SEFile file) {
        wrapped.displayThumbnail(provider, file);
    }
}
