/*
 * Shows the remote storages in a drag-sortable list with an overflow menu for shortcut, edit and
 * delete, and a button that opens the connection wizard to add one. Reordering and deletion write
 * to the "storages" table at once and set mNotifyListeners. That flag survives activity recreation
 * through the saved state and, once the activity really finishes, triggers one content-changed
 * notification for the table. When started for a result, tapping an entry returns that storage and
 * its descriptor to the caller.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.NetworkConnectionWizard;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.SmartListOverlay;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.lists.DynamicListView;
import com.velvatra.superexplorer2.common.gui.lists.anim.ListViewAnimator;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.panel.drawer.Category;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface;
import com.velvatra.superexplorer2.panel.drawer.MenuCategory;
import com.velvatra.superexplorer2.panel.drawer.SimpleMenuCategoryAdapter;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RemoteStorageManager extends BaseActivity
		implements AdapterView.OnItemClickListener, DynamicListView.OnDragListener,
		MenuCategory.OnMenuItemSelectedListener {

	DynamicListView mListView;
	ListViewAnimator mListViewAnimator;
	private StoragesCategory mStoragesCategory;
	/**
	 * True once this screen has changed the database, so observers are notified when the activity
	 * finishes.
	 */
	boolean mNotifyListeners;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending-notification flag after recreation so it is not lost on rotation.
		if (savedInstanceState != null) {
			mNotifyListeners = savedInstanceState.getBoolean("notify_listeners", false);
		}
		setContentView(R.layout.activity_content_manager);
		mListView = (DynamicListView) findViewById(R.id.main);

		// Custom sort mode keeps the list in stored position order, which saveOrder rewrites after
		// a drag.
		mStoragesCategory = new StoragesCategory(CategorySortInterface.Mode.by_custom, true);
		mStoragesCategory.enableOverflowMenu(true);
		mStoragesCategory.setOverflowListener(this);
		mStoragesCategory.onAttach(this);

		mStoragesCategory.setDataSetListener(new Category.OnDataSetListener<StorageDevice>() {
			@Override
			public void onDataSet(List<StorageDevice> items) {
				// The empty view is shown only when the category delivers zero items.
				showEmptyView(items.size() == 0);
			}

		});
		mListView.setAdapter(new SimpleMenuCategoryAdapter(this, mStoragesCategory));
		mListView.setOnDragListener(this);
		mListView.setDividerHeight(0);
		mListViewAnimator = new ListViewAnimator(mListView, new ListViewAnimator.ListViewAnimatorCallbacks() {
			@Override
			public void deleteAdapterItemCallback(int position) {
				((SimpleMenuCategoryAdapter) mListView.getAdapter()).remove(position);
			}

			public void addAdapterItemCallback(int position, Object userData) {
			}

			@Override
			public void undoCallback() {
				// Undo only re-notifies observers of the storages table; the rows removed in
				// delete() are not written back here.
				notifyDatabaseChanged();
			}

			@Override
			public void addButtonSetEnabledCallback(boolean enable) {
			}

			@Override
			public long getItemIdForAnimation(int position) {
				return mListView.getAdapter().getItemId(position);
			}
		});
		mListView.setOnItemClickListener(this);

		View fab = findViewById(R.id.fab_add);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RemoteStorageManager.this, NetworkConnectionWizard.class));
			}
		});
		new SmartListOverlay(mListView, fab, ResUtils.convertDpToPx(100), false);
	}

	@Override
	protected int getBackgroundColor() {
		// Tablets use the darker shared background; other devices keep the base activity's color.
		if (Utils.isTablet(this)) {
			return SEResources.getDarkerBackgroundColor();
		} else {
			return super.getBackgroundColor();
		}
	}

	void showEmptyView(boolean show) {
		View emptyView = findViewById(R.id.empty_view);
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("notify_listeners", mNotifyListeners);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mStoragesCategory.onDetach(this);
		// Notifies only on a real finish; on recreation the flag is carried in the saved state
		// instead.
		if (mNotifyListeners && isFinishing()) {
			notifyDatabaseChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDragStarted(int position) {
	}

	@Override
	public void onDrop(int dropPosition) {
		// Persists the new order as soon as an item is dropped.
		saveOrder();
	}

	public void onDragEnd() {
		// A drag end notifies observers immediately, in addition to any notification on finish.
		notifyDatabaseChanged();
	}

	void notifyDatabaseChanged() {
		StoragesTable.notifyContentChanged("storages");
	}

	/**
	 * Renumbers every item in its current list order, e.g. three items get positions 0, 1 and 2,
	 * and writes all of them back in one update. Every item in the category must be a
	 * RemoteStorage, or the cast fails.
	 */
	private void saveOrder() {
		List<StorageDevice> items = mStoragesCategory.getItems();
		List<RemoteStorage> itemsForDb = new ArrayList<RemoteStorage>();
		int pos = 0;
		for (StorageDevice item : items) {
			RemoteStorage bookmark = (RemoteStorage) item;
			bookmark.setPosition(pos);
			itemsForDb.add(bookmark);
			++pos;
		}

		StoragesTable table = (StoragesTable) SEDatabase.getInstance().getTable("storages");
		table.update(itemsForDb, false);
		mNotifyListeners = true;

		// Also stores the fixed value 3 in the "bookmark_sort" preference.
		Preferences.edit().putInt("bookmark_sort", 3).apply();
	}

	@Override
	public void onItemSelected(MenuItem item, int id) {
		// The id passed with the menu item is used as the list position of the row.
		switch (item.getItemId()) {
		case R.id.action_create_shortcut:
			shortcut(getItem(id));
			break;
		case R.id.action_edit:
			edit(getItem(id));
			break;
		case R.id.action_delete:
			delete(id);
			break;
		default:
			break;
		}
	}

	RemoteStorage getItem(int position) {
		return (RemoteStorage) mListView.getAdapter().getItem(position);
	}

	void edit(RemoteStorage storage) {
		Intent intent = new Intent(RemoteStorageManager.this, NetworkConnectionWizard.class);
		FileSystemDescriptor descriptor = storage.getDescriptor();
		// The wizard receives the existing descriptor under "fsdescriptor", so it edits this
		// connection.
		intent.putExtra("fsdescriptor", descriptor);
		startActivity(intent);
	}

	void shortcut(RemoteStorage storage) {
		Intent broadcast = Utils.createRemoteStorageShortcut(this, storage);
		sendBroadcast(broadcast);
	}

	void delete(final int position) {
		Dialogs.showConfirmDialog(this, R.string.confirm_delete_storage, R.string.delete, new Dialogs.DialogDismissListener() {
			@Override
			public void dialogDismiss(SEDialog dialog, int buttonId, String userData) {
				if (buttonId == R.id.button1) {
					// Delete database entry
					StoragesTable table = (StoragesTable) SEDatabase.getInstance().getTable("storages");
					// Both rows are looked up through getItem(position) before animateRemoval,
					// whose callback removes that position from the adapter.
					table.delete(getItem(position), false);

					// Delete network file system descriptor
					FileSystemDescriptorTable descriptorTable = (FileSystemDescriptorTable) SEDatabase.getInstance()
							.getTable("file_systems");
					descriptorTable.delete(getItem(position).getDescriptor(), false);

					mListViewAnimator.animateRemoval(position);
					mNotifyListeners = true;
				}
				// The dialog is dismissed whichever button closed it; only button1 deletes.
				dialog.dismiss();
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemReturned(getItem(position));
	}

	protected void onItemReturned(RemoteStorage storage) {
		// Returns a result only when started for one; otherwise a tap does nothing.
		if (getCallingActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("remote_storage", storage);
			// The descriptor is sent separately because it is also inside the parcelled storage,
			// and callers can read either extra.
			intent.putExtra("fsdescriptor", storage.getDescriptor());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}
