/*
 * Backs a file list view with two lists: allItems holds every entry and displayedItems is what
 * rows are drawn from. Both point to the same list object until setFilteredItems installs a
 * separate filtered list, and setItems or a null filter makes them alias again. getView asks the
 * itemProvider for a row, syncs its checked state, then fills or hides it. replace and remove keep
 * both lists in step, while add appends only to the full list.
 */
package com.velvatra.superexplorer2.panel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Filter;

import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.SolidAdapter;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** generic adapter for lists of files, with a filtered view of the items */
public class FileAdapter<T extends SEFile> extends SolidAdapter<T> {
    private ListItemProvider itemProvider;

    // items actually displayed (filtered)
    private List<T> displayedItems;

    // all items, unfiltered
    private List<T> allItems;

    // hash code captured at init
    private int identityHash;

    public FileAdapter(ListItemProvider itemProvider) {
        this(itemProvider, new ArrayList<>());
    }

    public FileAdapter(ListItemProvider itemProvider, List<T> items) {
        init(itemProvider, items);
    }

    /**
     * The source must itself be a FileAdapter or the cast throws; the new adapter shares the
     * source's allItems list object rather than a copy.
     */
    public FileAdapter(ListItemProvider itemProvider, SolidAdapter<T> source) {
        super(source);
        init(itemProvider, ((FileAdapter) source).allItems);
    }

    void init(ListItemProvider itemProvider, List<T> items) {
        this.itemProvider = itemProvider;
        // Both fields get the same list, so in the unfiltered state a change through either is
        // seen by both.
        this.displayedItems = items;
        this.allItems = displayedItems;
        this.identityHash = hashCode();
    }

    @Override
    public View getView(int pos, View row, ViewGroup parent) {
        return getView(getItem(pos), row, parent);
    }

    /** row view factory */
    @Override
    public View getView(T entity, View row, ViewGroup parent) {
        row = itemProvider.getView(row, parent);
        if (row instanceof Checkable) {
            boolean checked = isItemChecked(entity);
            ((Checkable) row).setChecked(checked);
            // In OVERLAY mode a checked row is still filled; in any other mode a checked row is
            // drawn invisible and only unchecked rows show their entity.
            if (getCheckedItems().paintMode == SelectionData.PaintMode.OVERLAY) {
                fillRowWith(entity);
            } else {
                // pass a null entity to make it invisible
                fillRowWith(checked ? null : entity);
            }
        } else {
            fillRowWith(entity);
        }
        return row;
    }

    /** wrapper for null support */
    protected void fillRowWith(T entity) {
        // A null entity hides the provider's current row instead of filling it.
        if (entity == null) {
            itemProvider.setVisibility(View.INVISIBLE);
        } else {
            itemProvider.setVisibility(View.VISIBLE);
            itemProvider.fill(entity);
        }
    }

    @Override
    public void swap(int position1, int position2) {
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public void replace(T oldEntity, T newEntity) {
        boolean found = false;

        int pos = displayedItems.indexOf(oldEntity);
        if (pos >= 0) {
            displayedItems.set(pos, newEntity);
            found = true;
        }

        // Equal sizes are taken to mean displayedItems is the full list, so the index found there
        // is reused; otherwise the entry is looked up again in allItems, and a -1 from the first
        // lookup can still be replaced here.
        if (displayedItems.size() != allItems.size()) {
            pos = allItems.indexOf(oldEntity);
        }
        if (pos >= 0) {
            allItems.set(pos, newEntity);
            found = true;
        }

        // a renamed item that was checked gets unchecked instead of a list refresh
        if (pos >= 0 && !oldEntity.getName().equals(newEntity.getName())) {
            // When the name changed and the old entity was checked, it is unchecked and found is
            // cleared, so this method then sends no change notification.
            if (isItemChecked(oldEntity)) {
                setItemChecked(oldEntity, false);
                found = false;
            }
        }

        if (found) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public T getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are removed or a filter is applied.
        return position;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /** appends new entries to the full list */
    @Override
    public void add(List<T> newItems) {
        // New entries reach displayedItems only while it aliases allItems; under an active filter
        // they stay hidden until the filter changes.
        allItems.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Removes the matching items in the collection
     */
    @Override
    public void remove(Collection<T> files) {
        // Comparing sizes tells whether anything was removed, so the displayed list, checked state
        // and notification are touched only when something actually matched.
        int size = allItems.size();
        allItems.removeAll(files);

        // actually something was removed?
        if (size != allItems.size()) {
            displayedItems.removeAll(files);

            setItemsChecked(files, false);
            notifyDataSetChanged();
        }
    }

    @Override
    public List<T> getDisplayedItems() {
        return displayedItems;
    }

    @Override
    public List<T> getAllItems() {
        return allItems;
    }

    @Override
    public void setItems(List<T> newItems, SectionCreator<T> sectionCreator) {
        // clear thumbnails of the previous items first
        ThumbnailManager.getInstance().clear(allItems);
        // The section creator is ignored; thumbnails of the old list are cleared first, then both
        // fields alias the new list and the view is invalidated.
        allItems = newItems;
        displayedItems = allItems;
        notifyDataSetInvalidated();
    }

    @Override
    public void setFilteredItems(List<T> newItems, String filterText) {
        // A null list means no filter, so the full list is shown again.
        if (newItems == null) {
            displayedItems = allItems;
        } else {
            displayedItems = newItems;
        }

        itemProvider.getListItemDecorator().setSpan(filterText);

        // An empty result invalidates the view rather than reporting a change.
        if (displayedItems.size() == 0) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public ListItemProvider getItemProvider() {
        return itemProvider;
    }

    @Override
    public SelectionData<T> createSelectionData() {
        return new FileSelectionData<>();
    }
}
