/*
 * Exposes one MenuCategory as the adapter of a reorderable DynamicListView. Counts, items and row
 * views come from the category, and a swap reorders both its displayed and full item lists. The
 * constructor expands the category and registers itself as its adapter.
 */
package com.velvatra.superexplorer2.panel.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.DynamicListView;
import com.velvatra.superexplorer2.util.Utils;

public class SimpleMenuCategoryAdapter extends DynamicListView.Adapter {
	private final MenuCategory category;
	private final LayoutInflater inflater;
	
	public SimpleMenuCategoryAdapter(Context context, MenuCategory category) {
		category.expand();
		category.setAdapter(this);
		this.category = category;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public long getNextIdAbove(int index) {
		// Neighbour ids come from getItemId, with -1 for no neighbour; index 0 has none above.
		return index > 0 ? getItemId(index - 1) : -1;
	}
	
	@Override
	public long getNextIdBelow(int index) {
		return index < getCount() - 1 ? getItemId(index + 1) : -1;
	}
	
	public void remove(int index) {
		category.remove(index);
	}
	
	@Override
	public int getCount() {
		return category.getItemCount();
	}
	
	@Override
	public Object getItem(int position) {
		return category.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		Object item = category.getItem(position);
		// Ids are the item's hashCode, or 0 for a null item, so an item keeps its id only while
		// its hashCode stays the same.
		return item == null ? 0 : item.hashCode();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// While loading, every row is a loading placeholder of view type 1, recycled only among
		// other type 1 rows.
		if (category.isLoading()) {
			view = convertView == null ? inflater.inflate(R.layout.row_loading, parent, false) : convertView;
		} else {
			view = category.getView(position, convertView, parent);
		}
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		return category.isLoading() ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public void swap(int positionA, int positionB) {
		// Both lists are swapped at the same positions, so they must be in the same order.
		Utils.swap(category.getDisplayedItems(), positionA, positionB);
		Utils.swap(category.getItems(), positionA, positionB);
	}
}
