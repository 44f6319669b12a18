/*
 * Presents the items of a wrapped adapter as one flat list that mixes section headers, the items
 * themselves and, in grids, empty filler cells. Items flow from the wrapped adapter through
 * buildSections, which uses a SectionCreator to decide where headers go and records each entry's
 * section, source position and logical position in a SectionedData. Android list calls then read
 * that SectionedData, and item-level work is passed back to the wrapped adapter after translating
 * the position. Data observers are wrapped, so a change in the wrapped adapter rebuilds the
 * sections before the real observer is told, unless skipRebuild asks for that rebuild to be
 * skipped. Filtering runs through ArrayFilter, which builds a fresh SectionedData for the matching
 * items.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.GridView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.SolidAdapter;
import com.velvatra.superexplorer2.common.gui.lists.GridAdapter;
import com.velvatra.superexplorer2.common.gui.lists.GridCell;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.SEGridView;
import com.velvatra.superexplorer2.common.gui.lists.anim.AdapterAnimator;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.common.interfaces.Swappable;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SectionedAdapter<T> extends SolidAdapter<T> implements GridAdapter{
    /**
     * The adapter that owns the real items and their views; every item position must be translated
     * through sourcePositions before it is passed here.
     */
    SolidAdapter<T> wrappedAdapter;

    SectionCreator<T> sectionCreator;
    /**
     * Current layout snapshot; it is replaced whole by fillWithData rather than edited, except
     * when items are appended.
     */
    private SectionedData<T> sectionedData;
    private List<DataObserverWrapper> observerWrappers;
    private Filter filter;
    private LayoutInflater inflater;
    private HeaderViewProvider headerViewProvider;
    /**
     * Pixel height used for the header-row cells (type 3), read once in build.
     */
    private int clickableElementSize;
    SolidListView listView;
    /**
     * Set when items are appended through add and cleared by setItems.
     */
    private boolean pendingUpdate;

    /**
     * True when the list is a GridView; only then are filler and header-row cells created.
     */
    boolean isGrid;
    /**
     * Column count used to lay out rows; it is refreshed from the list or item provider before
     * each rebuild.
     */
    int numColumns;
    boolean usesListLayout;

    /**
     * Guards the reads of the wrapped adapter's full item list done by ArrayFilter on its worker
     * thread.
     */
    final Object lock = new Object();
    boolean isFiltering;
    /**
     * One-shot flag: when set, the next observer callback skips rebuildSections and then clears
     * the flag.
     */
    boolean skipRebuild;
    ObjectMatcher<T> objectMatcher = new DefaultObjectMatcher();
    AdapterAnimator animator = new AdapterAnimator();

    SectionedAdapter() {
    }

    public static SectionedAdapterBuilder newAdapter(){
        return new SectionedAdapterBuilder();
    }

    /**
     * Needs listView and wrappedAdapter to be set already, since it reads the list's context and
     * builds sections from the wrapped adapter's displayed items.
     */
    final SectionedAdapter<T> build() {
        observerWrappers = new ArrayList<DataObserverWrapper>();
        inflater = LayoutInflater.from(listView.getContext());

        rebuildSections();
        clickableElementSize = SEApp.getRes().getDimensionPixelSize(R.dimen.clickable_element);
        headerViewProvider = new SimpleHeaderViewProvider(inflater.getContext());
        return this;
    }

    /**
     * Lays out items as headers, items and filler cells, starting at the end of the current data
     * when append is true or in a fresh SectionedData otherwise. In a 3-column grid where an item
     * at position 7 opens a new section, cells 7 and 8 are filled, the header goes to 9, cells 10
     * and 11 finish the header row, and the item lands at 12.
     */
    final synchronized SectionedData<T> buildSections(final List<T> items, final SectionCreator<T> sectionCreator, boolean append){
        numColumns = listView.getNumColumns();
        final SectionedData<T> sectionedData;
        int sectionIndex = 0;
        if (append) {
            sectionedData = this.sectionedData;
            // Trailing filler cells are removed first so the appended items can take those cells.
            removePlaceHolders(items);
        }else {
            if(sectionCreator != null){
                // A full rebuild starts the creator from no known sections.
                sectionCreator.clear();
            }
            sectionedData = new SectionedData<T>(items);
        }
        // No items, or a grid with no columns yet, yields data with no entries.
        if(items == null || (isGrid && numColumns < 1)){
            return sectionedData;
        }
        int position = mapNextPositionForItem(sectionedData, items, sectionCreator);
        int originalPosition;
        // In append mode this is the count of items already present, so new items get source
        // positions after them.
        int currentSourceOffset = sectionedData.items.size();
        for (int i = 0, add=items.size(); i < add ; i++) {
            final T item = items.get(i);
            // Source position is the item's index in the wrapped adapter's list, offset by the
            // existing items when appending.
            originalPosition = append ? i + currentSourceOffset : i;
            if(sectionCreator != null){
                // A header is only inserted when the item belongs to a section the creator has not
                // seen yet.
                if(!sectionCreator.hasSectionForObject(item)){
                    position = insertSectionHeader(sectionedData, item, position, sectionCreator);
                }
                sectionIndex = sectionCreator.getCurrentSectionIndex();
            }
            insertItem(sectionedData, item, position, originalPosition, sectionIndex);
            position++;
        }
        // auto complete incomplete grid rows, to always make the adapter conform the rule: (itemsCount % columns) == 0
        if(isGrid && (position % numColumns) != 0){
            fillRowRemainder(position, sectionedData, sectionIndex);
        }
        if(sectionCreator != null){
            // The creator's sections become the array used by getSections and by header views.
            sectionedData.sections = sectionCreator.toArray();
            sectionCreator.close();
        }
        return sectionedData;
    }

    /** Returns the appropriate position for next sectioned or simple object */
    private int mapNextPositionForItem(SectionedData<T> sectionedData, List<T> items,
            SectionCreator<T> sectionCreator) {
        int position;
        final List<Object> entries = sectionedData.entries;
        if(sectionCreator != null && items.size() > 0 && !sectionCreator.hasSectionForObject(items.get(0))){
            position = entries.size();
        } else {
            // step back over the trailing placeholders
            position = entries.size();
            while (position > 0 && getItemViewType(position - 1) != 0) {
                position--;
            }
        }
        return position;
    }

    /**
     * Called only from the append path, which passes a non-empty list, so items.get(0) has an
     * element to read.
     */
    private void removePlaceHolders(final List<T> items) {
        int i = 0;
        // Only in grids, and only when the first new item joins the current section. It removes
        // every trailing filler cell, so the new items take their cells.
        if(sectionedData.entries.size() > 0 && isGrid && (sectionCreator == null || sectionCreator.hasSectionForObject(items.get(0)))){
            // remove trailing placeholders
            int position = sectionedData.entries.size() - 1;
            while (position >= 0 && getItemViewType(position) == 2) {
                sectionedData.entries.remove(position--);
                i++;
            }
        }
    }

    /**
     * Records one item under its logical position in all index structures.
     */
    private void insertItem(SectionedData<T> sectionedData, T item, int position, int originalPosition, int sectionIndex) {
        sectionedData.entries.add(position, item);
        sectionedData.sectionIndexByPosition.append(position, sectionIndex);
        sectionedData.sourcePositions.append(position, originalPosition);
        sectionedData.positionByObject.put(item, position);
    }

    /**
     * Returns the position just after the header row, where the section's first item goes.
     */
    private int insertSectionHeader(SectionedData<T> sectionedData, T item, int position, SectionCreator<T> sectionCreator) {
        if(isGrid){
            // ensure that the header is put on the next row
            position += fillRowRemainder(position, sectionedData, sectionCreator.getCurrentSectionIndex());
        }
        // The section keeps its own logical position, which getPositionForSection later returns.
        final Section section = sectionCreator.createSection(item, position);
        sectionedData.entries.add(section);
        sectionedData.sectionIndexByPosition.append(position, sectionCreator.getCurrentSectionIndex());
        sectionedData.positionByObject.put(section, position);
        if(isGrid){
            // fill the rest of the header row with multiclickable cells
            for (int i = 1; i < numColumns; i++) {
                // Type 3 cells take the rest of the header's row so the next item starts a new
                // row.
                final EmptyCell cell = new EmptyCell(3);
                sectionedData.entries.add(cell);
                position += 1;
                sectionedData.sectionIndexByPosition.append(position, sectionCreator.getCurrentSectionIndex());
                sectionedData.positionByObject.put(cell, position);
            }
        }
        return position + 1;
    }

    /**
     * Appends the new items in append mode, placing them after the current entries.
     */
    private void addSectionForRecents(final List<T> items) {
        // creates a new section for the 'new' items
        if(items.size() > 0){
            fillWithData(buildSections(items, sectionCreator, true));
        }
    }

    /** Completes the row with clickable cells and returns the size added */
    private int fillRowRemainder(int position, SectionedData<T> sectionedData, int sectionIndex) {
        int rowItemCount = 0;
        while(position > 0 && (position % numColumns) != 0){
            final EmptyCell cell = new EmptyCell(2);
            sectionedData.entries.add(cell);
            sectionedData.sectionIndexByPosition.append(position, sectionIndex);
            sectionedData.positionByObject.put(cell, position);
            position++;rowItemCount++;
        }
        return rowItemCount;
    }

    final void fillWithData(final SectionedData<T> data) {
        this.sectionedData = data;
    }

    /**
     * Re-reads the column count so a changed grid width is laid out with the new column number.
     */
    void rebuildSections(){
        numColumns = listView.getNumColumns();
        fillWithData(buildSections(wrappedAdapter.getDisplayedItems(), sectionCreator, false));
    }

    @Override
    public void onAdapterViewReady(SolidListView listView) {}

    @Override
    public int getCount() {
        return sectionedData.entries.size();
    }

    @Override
    public Object getItem(int position) {
        return sectionedData.entries.get(position);
    }

    /**
     * The id is the entry's logical position as recorded in positionByObject, or 0 if the object
     * is not in that map.
     */
    @Override
    public long getItemId(int position) {
        final Object obj = sectionedData.entries.get(position);
        final Integer originIndex = sectionedData.positionByObject.get(obj);
        return originIndex == null ? 0 : originIndex;
    }

    /**
     * Swaps the two entries in the flat list. The wrapped adapter is only asked to swap too when
     * it implements Swappable, using the source positions of the two entries.
     */
    @Override
    public void swap(int startPosition, int endPosition) {
        Object obj = sectionedData.entries.get(startPosition);
        sectionedData.entries.set(startPosition, sectionedData.entries.get(endPosition));
        sectionedData.entries.set(endPosition, obj);
        if(wrappedAdapter instanceof Swappable){
            final int actualStart = translatePosition(startPosition);
            final int actualEnd = translatePosition(endPosition);
            wrappedAdapter.swap(actualStart, actualEnd);
        }
    }

    /**
     * skipRebuild stops the wrapped adapter's change notice from discarding the appended layout.
     * While a filter is active, no sections are added for the new items.
     */
    @Override
    public void add(List<T> items) {
        skipRebuild = true;
        if(!isFiltered()){
            addSectionForRecents(items);
        }
        wrappedAdapter.add(items);
        // Keeps the snapshot's item list in step with what the wrapped adapter now displays.
        sectionedData.items = wrappedAdapter.getDisplayedItems();
        pendingUpdate = true;
    }

    @Override
    public void remove(Collection<T> items) {
        // The animator is told how many items go before the wrapped adapter removes them.
        animator.onItemsRemoved(items.size());
        wrappedAdapter.remove(items);
    }

    @Override
    public void replace(T oldItem, T newItem) {
        wrappedAdapter.replace(oldItem, newItem);
    }

    /**
     * Builds views by entry type: 1 is a section header, 2 a grid filler cell, 3 a header-row
     * cell, and anything else an item view from the wrapped adapter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        View view;
        if(type == 1){
            if(convertView == null){
                convertView = headerViewProvider.onCreateView(parent);
            }
            final Section section = sectionedData.sections[getSectionForPosition(position)];
            headerViewProvider.onPrepareView(convertView, section );
            if(isGrid){
                // In a grid the header is stretched to the list width so it spans the whole row.
                convertView.getLayoutParams().width = listView.getWidth();
            }
            view = convertView;
        }
        else if(type == 2){
            // Filler cells take the height of their row, so a partial last row lines up with its
            // items; type 2 cells are only created in grids, which is why the list is cast to
            // SEGridView here.
            final int rowHeight =  ((SEGridView) listView).getRowHeight(position / numColumns);
            if(convertView == null){
                convertView = new View(inflater.getContext());
            }
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            if(layoutParams == null){
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
            } else{
                layoutParams.height = rowHeight;
            }
            view = convertView;
        }
        else if(type == 3){
            if(convertView == null){
                convertView = new View(inflater.getContext());
            }
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            if(layoutParams == null){
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, clickableElementSize));
            }
            else{
                layoutParams.height = clickableElementSize;
            }
            view = convertView;
        }
        else {
            // The logical position must be mapped to the wrapped adapter's index, since headers
            // and fillers shift it.
            final int actualPosition = translatePosition(position);
            view = wrappedAdapter.getView(actualPosition, convertView, parent);
            if(isGrid && usesListLayout && view instanceof GridCell){
                final ViewGroup grid = (ViewGroup) listView;
                final GridCell cell = (GridCell) view;
                // Tells a list-style grid cell its row and column; with 3 columns, position 7 is
                // row 2, column 1.
                cell.setLocation(grid, numColumns, position / numColumns, position % numColumns);
            }
        }
        // Every view, whatever its type, goes through the animator.
        animator.animateView(position, view, parent);
        return view;
    }

    /**
     * Used for measuring; the position is translated and the view comes straight from the wrapped
     * adapter, with no header handling.
     */
    @Override
    public View getViewForMeasure(int position, View convertView, ViewGroup parent) {
        final int actualPosition = translatePosition(position);
        return wrappedAdapter.getView(actualPosition, convertView, parent);
    }

    /**
     * Maps a logical position to the item's index in the wrapped adapter. SparseIntArray returns 0
     * for a key it does not hold, such as the position of a header or filler cell.
     */
    public int translatePosition(int position){
        return sectionedData.sourcePositions.get(position);
    }

    @Override
    public Object[] getSections() {
        return sectionedData.sections;
    }

    /**
     * Asking for an index beyond the last section returns the last section's position: with 4
     * sections, index 7 reads index 3. With no sections the result is -1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int position;
        if(sectionedData.sections != null){
            int index = sectionIndex >= sectionedData.sections.length ? sectionedData.sections.length - 1 : sectionIndex;
            position = sectionedData.sections[index].position;
        } else {
            SELog.d("Asked for section index when there are no sections: ", sectionIndex);
            position = -1;
        }
        return position;
    }

    /**
     * Returns the section index recorded for the entry, or -1 when no sections have been built.
     */
    @Override
    public int getSectionForPosition(int position) {
        return sectionedData.sections != null ? sectionedData.sectionIndexByPosition.get(position) : -1;
    }

    /**
     * Only grids and lists with headers hold non-item entries, so only then is the entry type
     * checked. Otherwise the wrapped adapter answers for the position as is.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if(isGrid || displaysHeaders()){
            final Object obj = getItem(position);
            if(obj instanceof Section){
                viewType = 1;
            } else if(obj instanceof EmptyCell){
                viewType = ((EmptyCell) obj).type;
            } else {
                viewType = wrappedAdapter.getItemViewType(position);
            }
        } else {
            viewType = wrappedAdapter.getItemViewType(position);
        }
        return viewType;
    }

    boolean displaysHeaders(){
        return sectionCreator != null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !displaysHeaders();
    }

    /**
     * Only type 0 entries are clickable, plus headers when the header provider allows clicks.
     * Filler cells and any other wrapped view types are disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        switch (getItemViewType(position)){
            case 0:
                return true;
            case 1: // section header
                return headerViewProvider.allowsClick();
            default: return false;
        }
    }

    @Override
    public int getViewTypeCount() {
        // The three extra types are 1, 2 and 3, the types used for headers and the two kinds of
        // empty cells.
        return wrappedAdapter.getViewTypeCount() + 3; //header + clickable + multiclickable cells
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positionByObject, which is rebuilt with the entries, so they shift.
        return false;
    }

    /**
     * The observer is registered through a wrapper on the wrapped adapter, so wrapped-adapter
     * changes rebuild the sections before the observer hears of them.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        DataObserverWrapper wrapper = new DataObserverWrapper(this, observer);
        observerWrappers.add(wrapper);
        wrappedAdapter.registerDataSetObserver(wrapper);
    }

    /**
     * Matches the caller's observer by identity and removes only the first wrapper found.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        final Iterator<DataObserverWrapper> iterator = observerWrappers.iterator();
        while (iterator.hasNext()){
            final DataObserverWrapper wrapper = iterator.next();
            if(wrapper.observer == observer){
                wrappedAdapter.unregisterDataSetObserver(wrapper);
                iterator.remove();
                break;
            }
        }
    }

    /**
     * A rebuild is skipped when the column count has not changed; a new column count clears
     * skipRebuild so the wrappers lay the grid out again. The wrappers are called directly, not
     * through the wrapped adapter.
     */
    @Override
    public void notifyDataSetChanged() {
        this.skipRebuild = numColumns == getItemProvider().getNumColumns();
        this.numColumns = getItemProvider().getNumColumns();
        for(DataObserverWrapper wrapper : observerWrappers){
            wrapper.onChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        wrappedAdapter.notifyDataSetInvalidated();
    }

    /**
     * The filter is created on first use and reused afterwards.
     */
    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new ArrayFilter(this);
        }
        return filter;
    }

    @Override
    public List<T> getDisplayedItems() {
        return wrappedAdapter.getDisplayedItems();
    }

    @Override
    public List<T> getAllItems() {
        return wrappedAdapter.getAllItems();
    }

    /**
     * The sections are built on the calling thread. The new data is installed later in a posted
     * Runnable, and a null creator keeps the current one.
     */
    @Override
    public void setItems(final List<T> items, SectionCreator<T> sectionCreator) {
        if (sectionCreator != null)this.sectionCreator = sectionCreator;
        final SectionedData<T> data = buildSections(items, this.sectionCreator, false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                SELog.v();
                // Set just before the wrapped adapter gets the items, so its change notice does
                // not rebuild over the data just installed.
                skipRebuild = true;
                fillWithData(data);
                wrappedAdapter.setItems(data.items);
                animator.reset();
            }
        });
        // Cleared at once, before the posted Runnable has run.
        pendingUpdate = false;
    }

    /**
     * Notifying the wrapped adapter drives the observer wrappers, which rebuild with the new
     * creator unless skipRebuild is set.
     */
    public void setSectionCreator(SectionCreator<T> sectionCreator) {
        this.sectionCreator = sectionCreator;
        wrappedAdapter.notifyDataSetChanged();
    }

    @Override
    public void setFilteredItems(List<T> items, String query) {
        wrappedAdapter.setFilteredItems(items, query);
    }

    @Override
    public View getView(T item, View convertView, ViewGroup parent) {
        return wrappedAdapter.getView(item, convertView, parent);
    }

    @Override
    public ListItemProvider getItemProvider() {
        return wrappedAdapter.getItemProvider();
    }

    /**
     * Returns null; selection state lives in the wrapped adapter, reached through getCheckedItems.
     */
    @Override
    public SelectionData<T> createSelectionData() {
        return null;
    }

    public SolidAdapter<T> getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public Object onSaveState() {
        return wrappedAdapter.onSaveState();
    }

    @Override
    public void onRestoreState(Object state) {
        wrappedAdapter.onRestoreState(state);
    }

    /**
     * Checking changes no layout, so skipRebuild spares the rebuild the wrapped adapter's notice
     * would cause; the same holds for the other check methods that set it.
     */
    @Override
    public void setItemChecked(int position, boolean check) {
        skipRebuild = true;
        wrappedAdapter.setItemChecked(translatePosition(position), check);
    }

    @Override
    public void setItemsChecked(int position) {
        skipRebuild = true;
        wrappedAdapter.setItemsChecked(translatePosition(position));
    }

    @Override
    public void setCheckedItemPaintMode(SelectionData.PaintMode paintMode) {
        wrappedAdapter.setCheckedItemPaintMode(paintMode);
    }

    @Override
    public boolean isItemChecked(int position) {
        return wrappedAdapter.isItemChecked(translatePosition(position));
    }

    @Override
    public boolean isItemChecked(T item) {
        return wrappedAdapter.isItemChecked(item);
    }

    @Override
    public void checkAllItems() {
        skipRebuild = true;
        wrappedAdapter.checkAllItems();
    }

    @Override
    public void clearCheckedItems() {
        skipRebuild = true;
        wrappedAdapter.clearCheckedItems();
    }

    @Override
    public int getCheckedItemCount() {
        return wrappedAdapter.getCheckedItemCount();
    }

    @Override
    public boolean hasCheckedItems() {
        return wrappedAdapter.hasCheckedItems();
    }

    @Override
    public void inverseCheckedItems() {
        skipRebuild = true;
        wrappedAdapter.inverseCheckedItems();
    }

    @Override
    public void setItemChecked(T item, boolean check) {
        skipRebuild = true;
        wrappedAdapter.setItemChecked(item, check);
    }

    @Override
    public void setDataCheckListener(DataCheckListener<T> dataCheckListener) {
        wrappedAdapter.setDataCheckListener(dataCheckListener);
    }

    @Override
    public SelectionData<T> getCheckedItems() {
        return wrappedAdapter.getCheckedItems();
    }

    /** Custom filter implementation for {@link SectionedAdapter}
     *  that rebuilds the sections for the matching items
     * */
    static class ArrayFilter extends Filter {

        final SectionedAdapter adapter;

        ArrayFilter(SectionedAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Runs on the Filter's worker thread. An empty constraint rebuilds from all items and
         * clears isFiltering; otherwise the items whose text matches are laid out and isFiltering
         * is set.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            final List<?> allItems = adapter.wrappedAdapter.getAllItems();
            if (Utils.isStringEmpty(constraint)) {
                // If there is no filter pattern, rebuild the sections from all items
                synchronized (adapter.lock) {
                    // buildSections is synchronized on the adapter, and the lock keeps this read
                    // of all items from racing other holders of it.
                    final SectionedData<?> data = adapter.buildSections(allItems, adapter.sectionCreator, false);
                    results.values = data;
                    results.count = data.entries.size();
                }
                adapter.isFiltering = false;
            } else {
                // update filter query
                adapter.objectMatcher.setQuery(constraint);
                // work on a copy of the items
                List<?> values;
                synchronized (adapter.lock) {
                    // Copying under the lock lets matching proceed on a stable list without
                    // holding the lock.
                    values = new ArrayList<Object>(allItems);
                }
                final int count = values.size();
                final ArrayList<Object> newValues = new ArrayList<Object>();

                for (int i = 0; i < count; i++) {
                    final Object value = values.get(i);
                    if (adapter.objectMatcher.matches(value)) {
                        newValues.add(value);
                    }
                }
                final SectionedData<?> data = adapter.buildSections(newValues, adapter.sectionCreator, false);
                results.values = data;
                results.count = data.entries.size();
                adapter.isFiltering = true;
            }
            return results;
        }

        /**
         * Runs on the UI thread. It installs the filtered layout and sets skipRebuild so the
         * wrapped adapter's update does not rebuild the sections from its own list.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final SectionedData data = (SectionedData) results.values;
            adapter.fillWithData(data);
            ((SectionedAdapter) adapter).skipRebuild = true;
            if(Utils.isStringEmpty(constraint)){
                adapter.setFilteredItems(null, null);
            } else {
                // The query is passed in lower case, as DefaultObjectMatcher also compares.
                adapter.setFilteredItems(data.items, constraint.toString().toLowerCase());
            }
        }

    }

    /** Class that wraps the data observer that rebuilds the sections for the wrapped adapter */
    static class DataObserverWrapper extends DataSetObserver {

        final SectionedAdapter adapter;
        DataSetObserver observer;

        public DataObserverWrapper(SectionedAdapter adapter, DataSetObserver observer) {
            this.adapter = adapter;
            this.observer = observer;
        }

        /**
         * Rebuild, clear the one-shot skip flag, pass the change on, then tell the list view, in
         * that order.
         */
        @Override
        public void onChanged() {
            // The flag is cleared after each callback, so one skip request covers exactly one
            // notification.
            if(!adapter.skipRebuild){
                adapter.rebuildSections();
            }
            adapter.skipRebuild = false;
            observer.onChanged();
            adapter.listView.onDataSetUpdated();
        }

        @Override
        public void onInvalidated() {
            if(!adapter.skipRebuild){
                adapter.rebuildSections();
            }
            adapter.skipRebuild = false;
            observer.onInvalidated();
            adapter.listView.onDataSetUpdated();
        }
    }

    static class DefaultObjectMatcher implements ObjectMatcher {

        private String query;

        @Override
        public void setQuery(CharSequence query) {
            this.query = query.toString().toLowerCase();
        }

        /**
         * setQuery must run first, since the query starts unset. Matching ignores case and
         * succeeds when the whole text or any space-separated word starts with the query: "Holiday
         * photos" matches "pho" through its second word.
         */
        @Override
        public boolean matches(Object obj) {
            final String str = obj.toString().toLowerCase();
            if(str.startsWith(query)){
                return true;
            } else {
                final String[] words = str.split(" ");
                for(String word : words){
                    if(word.startsWith(query)){
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Simple POJO to keep track of clickable or multiclickable cells */
    static class EmptyCell {
        /**
         * The view type this cell reports: 2 for a row filler, 3 for a header-row cell.
         */
        int type;
        public EmptyCell(int type) {
            this.type = type;
        }
    }

    public interface ObjectMatcher<T> {

        /** Sets the filter query */
        void setQuery(CharSequence query);
        /** Returns true if the object corresponds to the filter query */
        boolean matches(T obj);
    }

    /**
     * wrapAdapter and forThisList must both be called before create, because build reads the list
     * view and the wrapped adapter.
     */
    public static class SectionedAdapterBuilder {

        private SectionedAdapter adapter;

        public SectionedAdapterBuilder(){
            adapter = new SectionedAdapter();
        }

        /** Sets the wrapped adapter
         * @param adapter Not null
         */
        public SectionedAdapterBuilder wrapAdapter(SolidAdapter adapter){
            this.adapter.wrappedAdapter = adapter;
            return this;
        }

        public SectionedAdapterBuilder withSectionBuilder(SectionCreator creator){
            adapter.sectionCreator = creator;
            return this;
        }

        /** Sets the object matcher used when filtering the adapter
         *  By default, {@link DefaultObjectMatcher} is used
         * @param matcher Not null
         */
        public SectionedAdapterBuilder withObjectMatcher(ObjectMatcher matcher){
            adapter.objectMatcher = matcher;
            return this;
        }

        /** Sets the list view that the adapter will be used for
         * @param listView Not null
         */
        public SectionedAdapterBuilder forThisList(SolidListView listView){
            adapter.listView = listView;
            // Grid mode follows from the list's class; usesListLayout marks the detailed and
            // compact list types.
            adapter.isGrid = listView instanceof GridView;
            adapter.usesListLayout = listView.getListType() == ListType.DETAILED || listView.getListType() == ListType.COMPACT;
            adapter.numColumns = listView.getNumColumns();
            // The adapter's animator becomes the list's scroll listener.
            listView.setOnScrollListener(adapter.animator);
            return this;
        }

        /** Builds and returns the adapter */
        public <T> SectionedAdapter<T> create(){
            return adapter.build();
        }
    }

    /**
     * A structure that supports fast indexing of an array organised in sections.
     * It implements a data structure for fast object and indexing operations
     */
    public static class SectionedData<T> {

        /** The sections */
        Section[] sections;

        /** Items as provided from the wrapped adapter; for internal use */
        List<T> items;

        /** The entries as per the logical position; for external use */
        List<Object> entries;

        /** Section index for each entry of {@link #entries} */
        SparseIntArray sectionIndexByPosition;

        /** Logical position of each object in the {@link #entries} array */
        HashMap<Object, Integer> positionByObject;

        /** Source positions for each item */
        SparseIntArray sourcePositions;

        /** Prepare every index related structure */
        public SectionedData(List<T> items){
            // The sizes given to the collections are capacity hints taken from the item count; the
            // entries themselves are added by buildSections.
            this.items = items;
            int addCount = items.size();
            this.entries = new ArrayList<Object>(addCount);
            this.sectionIndexByPosition = new SparseIntArray(addCount);
            sourcePositions = new SparseIntArray(addCount);
            positionByObject = new HashMap<Object, Integer>(addCount);
        }
    }
}
