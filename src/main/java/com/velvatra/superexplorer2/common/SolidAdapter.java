package com.velvatra.superexplorer2.common;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter of a list of items that can be filtered and checked. Positions given to the check
 * methods are positions in getDisplayedItems(). The checked items are held in a SelectionData
 * made by createSelectionData(); an adapter built on a source adapter shares the source's.
 * Every change of the checked items redraws the list and is reported to the DataCheckListener.
 */
public abstract class SolidAdapter<T> extends BaseAdapter implements SectionIndexer, Filterable {

	/**
	 * Told after checked items change. For a single item position and item are set; for changes
	 * of several items at once position is -1 and item null. view is null.
	 */
	public interface DataCheckListener<T> {
		void onDataCheckChanged(int position, T item, View view);
	}

	/**
	 * Main thread handler.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	private SelectionData<T> checkedItems;
	private DataCheckListener<T> dataCheckListener;

	public SolidAdapter() {
	}

	public SolidAdapter(SolidAdapter<T> source) {
		checkedItems = source.getCheckedItems();
	}

	public abstract View getView(T item, View convertView, ViewGroup parent);

	public abstract SelectionData<T> createSelectionData();

	public abstract ListItemProvider getItemProvider();

	public abstract void setItems(List<T> items, SectionCreator<T> sectionCreator);

	/**
	 * Shows only the given items (null shows all again); query is the filter text.
	 */
	public abstract void setFilteredItems(List<T> items, String query);

	public abstract void add(List<T> items);

	public abstract void remove(Collection<T> items);

	public abstract void replace(T oldItem, T newItem);

	public abstract void swap(int from, int to);

	public abstract List<T> getAllItems();

	public abstract List<T> getDisplayedItems();

	public void setItems(List<T> items) {
		setItems(items, null);
	}

	/**
	 * True while a filter hides some of the items.
	 */
	public boolean isFiltered() {
		return getDisplayedItems() != getAllItems();
	}

	/**
	 * Called once the list view showing this adapter is laid out.
	 */
	public void onAdapterViewReady(SolidListView listView) {
	}

	//
	// Checked items
	//

	public SelectionData<T> getCheckedItems() {
		if (checkedItems == null) {
			checkedItems = createSelectionData();
		}
		return checkedItems;
	}

	public void setDataCheckListener(DataCheckListener<T> listener) {
		dataCheckListener = listener;
	}

	public boolean isItemChecked(int position) {
		return isItemChecked(getDisplayedItems().get(position));
	}

	public boolean isItemChecked(T item) {
		return getCheckedItems().contains(item);
	}

	public void setItemChecked(int position, boolean check) {
		setItemChecked(getDisplayedItems().get(position), check);
	}

	public void setItemChecked(T item, boolean check) {
		boolean changed = check ? getCheckedItems().add(item) : getCheckedItems().remove(item);
		if (changed) {
			onCheckChanged(getDisplayedItems().indexOf(item), item);
		}
	}

	public void setItemsChecked(Collection<T> items, boolean check) {
		boolean changed = false;
		SelectionData<T> selection = getCheckedItems();
		for (T item : items) {
			changed |= check ? selection.add(item) : selection.remove(item);
		}
		if (changed) {
			onCheckChanged(-1, null);
		}
	}

	/**
	 * Checks every item from the last checked one up to position (either direction); with nothing
	 * checked yet only the item at position is checked.
	 */
	public void setItemsChecked(int position) {
		List<T> displayed = getDisplayedItems();
		SelectionData<T> selection = getCheckedItems();
		int anchor = selection.size() > 0 ? displayed.indexOf(selection.items.get(selection.size() - 1)) : -1;
		if (anchor < 0) {
			setItemChecked(position, true);
			return;
		}
		List<T> range = new ArrayList<T>();
		if (anchor <= position) {
			for (int i = anchor; i <= position; i++) {
				range.add(displayed.get(i));
			}
		} else {
			for (int i = anchor; i >= position; i--) {
				range.add(displayed.get(i));
			}
		}
		setItemsChecked(range, true);
	}

	public void checkAllItems() {
		setItemsChecked(new ArrayList<T>(getDisplayedItems()), true);
	}

	public void clearCheckedItems() {
		if (getCheckedItems().size() > 0) {
			getCheckedItems().clear();
			onCheckChanged(-1, null);
		}
	}

	/**
	 * Checks the unchecked displayed items and unchecks the checked ones.
	 */
	public void inverseCheckedItems() {
		SelectionData<T> selection = getCheckedItems();
		boolean changed = false;
		for (T item : new ArrayList<T>(getDisplayedItems())) {
			if (!selection.remove(item)) {
				selection.add(item);
			}
			changed = true;
		}
		if (changed) {
			onCheckChanged(-1, null);
		}
	}

	public int getCheckedItemCount() {
		return getCheckedItems().size();
	}

	public boolean hasCheckedItems() {
		return getCheckedItems().size() > 0;
	}

	public void setCheckedItemPaintMode(SelectionData.PaintMode paintMode) {
		getCheckedItems().paintMode = paintMode;
		notifyDataSetChanged();
	}

	private void onCheckChanged(int position, T item) {
		notifyDataSetChanged();
		if (dataCheckListener != null) {
			dataCheckListener.onDataCheckChanged(position, item, null);
		}
	}

	//
	// State across recreation
	//

	/**
	 * The checked items, for onRestoreState on a new adapter.
	 */
	public Object onSaveState() {
		return getCheckedItems().snapshot();
	}

	@SuppressWarnings("unchecked")
	public void onRestoreState(Object state) {
		SelectionData<T> selection = getCheckedItems();
		selection.clear();
		for (T item : (List<T>) state) {
			selection.add(item);
		}
		onCheckChanged(-1, null);
	}
}
