package com.velvatra.superexplorer2.common.gui.lists;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Takes every part of a row from another decorator, so a subclass can change one part of the rows of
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

    @Override
    public void setDetails(ListItemProvider provider, SEFile file) {
        // Filled through this wrapper's getters, so a subclass's override of one of them is used
        super.setDetails(provider, file);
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
