/*
 * Shows the saved bookmarks as a drawer menu category. BookmarkLoader reads them off the main
 * thread, and each loaded list is sorted by the current sort mode before it goes to setData. While
 * attached, the category reloads on two triggers: a database-change broadcast naming the bookmarks
 * table, and a change to the bookmark_sort preference. onAttach registers both listeners and
 * onDetach unregisters them, so the two calls must come in pairs.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface.Mode;
import com.velvatra.superexplorer2.panel.drawer.ItemComparator;
import com.velvatra.superexplorer2.panel.drawer.MenuCategory;

import java.util.Collections;
import java.util.List;

/**
 * A menu category that holds the bookmarks.
 */
public class BookmarkCategory extends MenuCategory<BookmarkItem> {

	private ListItemViewHolder mHolder;

	private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			// The sort mode is read again before reloading, so the new list is sorted by the
			// changed preference.
			if (key.equals("bookmark_sort")) {
				mSortMode = Mode.fromPreferences();
				reloadBookmarks();
			}
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String table = intent.getStringExtra("table_name");
			// Broadcasts of the same action for other tables are ignored.
			if ("bookmarks".equals(table)) {
				reloadBookmarks();
			}
		}
	};

	Mode mSortMode;

	public BookmarkCategory() {
		this(null);
	}

	/**
	 * A null sort mode, which the no-argument constructor passes, is replaced in onAttach by the
	 * mode stored in preferences.
	 */
	public BookmarkCategory(Mode sortMode) {
		reloadBookmarks();
		mSortMode = sortMode;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		activity.registerReceiver(mBroadcastReceiver, new IntentFilter("com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE"));

		int itemLayout = mShowMenu ? R.layout.list_item_bookmark : R.layout.list_item_bookmark_compact;
		mHolder = new ListItemViewHolder(activity, itemLayout);

		if (mSortMode == null) {
			mSortMode = Mode.fromPreferences();
		}

		SEApp.getPreferences().registerOnSharedPreferenceChangeListener(mPrefListener);

		// Redraws with the data already held; a reload still running calls setData itself when it
		// finishes.
		onDataChanged();
	}

	@Override
	public void onDetach(Context activity) {
		super.onDetach(activity);
		activity.unregisterReceiver(mBroadcastReceiver);
		SEApp.getPreferences().unregisterOnSharedPreferenceChangeListener(mPrefListener);
	}

	@Override
	public String getTitle() {
		return SEResources.get().getString(R.string.bookmarks);
	}

	@Override
	public int getCollapseItemCount() {
		return 4;
	}

	@Override
	public int getOrder() {
		return 4;
	}

	@Override
	protected View getItemView(BookmarkItem item, View convertView, ViewGroup parent) {

		View view = mHolder.setConvertView(convertView, parent);

		mHolder.getTextView(R.id.title).setText(item.getLabel());
		mHolder.getTextView(R.id.subtitle1).setText(item.getDescription());

		Context context = view.getContext();

		// The circular folder icon is built once per item and then taken from mIconCache. The
		// plugin icon shown in icon_extra is fetched on every bind and is null when no storage
		// plugin matched the bookmark.
		Drawable icon = mIconCache.get(item);
		if (icon == null) {
			Drawable folderDrawable = context.getResources().getDrawable(R.drawable.ic_folder_white);
			icon = new CircleBackgroundDrawable(folderDrawable, getContext());
			mIconCache.put(item, icon);
		}

		mHolder.getImageView(R.id.image).setImageDrawable(icon);
		mHolder.getImageView(R.id.icon_extra).setImageDrawable(item.getIcon(mIconVariant));

		return view;
	}

	void reloadBookmarks() {
		// The loading flag stays set until onPostExecute sorts the list and passes it to setData
		// on the main thread.
		setLoading(true);
		new BookmarkLoader() {

			@Override
			protected void onPostExecute(List<BookmarkItem> items) {

				Collections.sort(items, new ItemComparator(mSortMode));

				setLoading(false);
				setData(items);
			}
		}.execute();
	}

	@Override
	public void remove(int pos) {

		// Removes the entry by position from all items, then by object from the displayed items,
		// whose positions can differ from the full list.
		BookmarkItem item = getItems().remove(pos);
		getDisplayedItems().remove(item);
		onDataChanged();
	}
}
