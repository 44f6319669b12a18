/*
 * Shows the stored bookmarks in a draggable list where the user can add one through a directory
 * picker, rename, delete or reorder them, or pin one to the launcher. When the activity is started
 * for a result, tapping a row returns that bookmark. A BookmarkCategory supplies the rows to a
 * SimpleMenuCategoryAdapter, and every change is written straight to the BookmarkTable. Reorders
 * and deletes set mNotifyListeners, which is kept in the saved instance state across recreation,
 * so that onDestroy sends one change notification when the activity really finishes.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEDirectoryPicker;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.SmartListOverlay;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs.DialogDismissListener;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.lists.DynamicListView;
import com.velvatra.superexplorer2.common.gui.lists.anim.ListViewAnimator;
import com.velvatra.superexplorer2.common.gui.lists.anim.ListViewAnimator.ListViewAnimatorCallbacks;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.drawer.Category;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface;
import com.velvatra.superexplorer2.panel.drawer.MenuCategory.OnMenuItemSelectedListener;
import com.velvatra.superexplorer2.panel.drawer.SimpleMenuCategoryAdapter;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookmarkManager extends BaseActivity implements
		OnItemClickListener, DynamicListView.OnDragListener, OnMenuItemSelectedListener {

	/** Set when bookmarks were reordered or deleted, so that listeners are notified when the activity finishes. */
	boolean mNotifyListeners;
	DynamicListView mListView;
	ListViewAnimator mListViewAnimator;
	private BookmarkCategory mBookmarkCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores a pending notification after recreation, such as a rotation; a fresh start
			// leaves it false.
			mNotifyListeners = savedInstanceState.getBoolean("notify_listeners", false);
		}
		setContentView(R.layout.activity_content_manager);

		mListView = (DynamicListView) findViewById(R.id.main);

		// Custom ordering makes the list follow the stored positions that saveOrder writes after a
		// drag.
		mBookmarkCategory = new BookmarkCategory(CategorySortInterface.Mode.by_custom);
		mBookmarkCategory.expand();
		mBookmarkCategory.enableOverflowMenu(true);
		mBookmarkCategory.setOverflowListener(this);
		// Paired with onDetach in onDestroy.
		mBookmarkCategory.onAttach(this);
		mBookmarkCategory.setDataSetListener(new Category.OnDataSetListener<BookmarkItem>() {

			@Override
			public void onDataSet(List<BookmarkItem> list) {
				// The empty view is only ever shown here and is never hidden again, so it appears
				// only when a loaded data set has no items.
				if (list.size() == 0) {
					showEmptyView();
				}
			}
		});

		mListView.setDividerHeight(0);
		mListView.setAdapter(new SimpleMenuCategoryAdapter(this, mBookmarkCategory));
		mListView.setOnDragListener(this);
		mListView.setOnItemClickListener(this);
		// The animator calls back into the adapter to drop a removed row, and an undo sends a
		// change notification at once.
		mListViewAnimator = new ListViewAnimator(mListView,
				new ListViewAnimatorCallbacks() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void deleteAdapterItemCallback(int position) {
				((SimpleMenuCategoryAdapter) mListView.getAdapter()).remove(position);
			}

			@Override
			public void addButtonSetEnabledCallback(boolean enable) {
				/* No use here */
			}

			@Override
			public void undoCallback() {
				notifyDatabaseChanged();
			}

			@SuppressWarnings("unchecked")
			@Override
			public long getItemIdForAnimation(int position) {
				return mListView.getAdapter().getItemId(position);
			}

			public void addAdapterItemCallback(int position, Object data) {
				/* No use here */
			}
		});

		View v = findViewById(R.id.fab_add);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addBookmark();
			}

		});
		new SmartListOverlay(mListView, v,
				ResUtils.convertDpToPx(100), false);
	}

	final void addBookmark() {
		// Request code 1 is the only one that onActivityResult acts on.
		startActivityForResult(SEDirectoryPicker.getLaunchIntent(), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results or results without data add nothing; the picked file and its file
		// system descriptor are wrapped in a one-element list for the insert task.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			SEFile f = data.getParcelableExtra("file1");
			FileSystemDescriptor fsd = data.getParcelableExtra("fsdescriptor");
			new BookmarkInsertTask(Arrays.asList(f), fsd).execute();
		}
	}

	@Override
	protected int getBackgroundColor() {
		// Tablets get the darker background, while other devices keep the base activity's colour.
		return Utils.isTablet(this) ? SEResources.getDarkerBackgroundColor() : super.getBackgroundColor();
	}

	void showEmptyView() {
		findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("notify_listeners", mNotifyListeners);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBookmarkCategory.onDetach(this);

		/* If changes were made and we are finishing, notify all listeners */
		if (mNotifyListeners && isFinishing()) {
			// isFinishing is false when the activity is destroyed only to be recreated, so in that
			// case the flag travels through onSaveInstanceState instead of firing here.
			notifyDatabaseChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean retval;
		switch (item.getItemId()) {
		/* Respond to the action bar's Up/Home button */
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				retval = true;
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	public void onDragStarted(int position) {
		/* Empty */
	}

	@Override
	public void onDrop(int position) {
		// A drop stores the new order, while onDragEnd sends the change notification.
		saveOrder();
	}

	/**
	 * This notifies on every finished drag, in addition to the deferred notification set up by
	 * saveOrder.
	 */
	public void onDragEnd() {
		/* Notify listeners once a drag has ended */
		notifyDatabaseChanged();
	}

	/**
	 * Notifies observers that bookmarks have changed so they can update their content
	 * immediately.
	 */
	void notifyDatabaseChanged() {
		BookmarkTable.notifyContentChanged(BookmarkTable.NAME);
	}

	private void saveOrder() {
		// Each item's index in the displayed list becomes its stored position; for example, after
		// dragging C above A in [A, B, C], the items are saved as C=0, A=1, B=2 in one batch
		// update.
		List<BookmarkItem> l = mBookmarkCategory.getItems();
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		for (int i = 0; i < l.size(); i++) {
			BookmarkItem item = l.get(i);

			Bookmark b = item.getBookmark();
			b.setPosition(i);
			bookmarks.add(b);
		}

		((BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME)).update(bookmarks, false);
		mNotifyListeners = true;
		Preferences.edit().putInt("bookmark_sort", 3).apply();	/* Switch to custom sorting */
	}

	@Override
	public void onItemSelected(MenuItem item, int position) {
		// getItem gives null for a position at or beyond the adapter count, and in that case the
		// menu action is ignored.
		Bookmark b = getItem(position);

		if (b != null) {
			switch (item.getItemId()) {
				case R.id.action_delete:
					delete(position, b);
					break;
				case R.id.action_create_shortcut:
					shortcut(b);
					break;
				case R.id.action_edit:
					edit(b);
					break;
			}
		}
	}

	Bookmark getItem(int position) {
		ListAdapter adapter = mListView.getAdapter();
		// For example, with 3 rows a position of 3 yields null instead of an out-of-range lookup.
		return (position >= adapter.getCount()) ? null : ((BookmarkItem) mListView.getAdapter().getItem(position)).getBookmark();
	}

	void edit(final Bookmark bookmark) {
		Dialogs.showInputDialog(this, bookmark.getName(), R.string.enter_new_name, bookmark.getName(), false, new DialogDismissListener() {

			@Override
			public void dialogDismiss(SEDialog dialog, int which, String text) {
				// Pressing the confirm button with an empty name or the unchanged name shakes the
				// dialog and keeps it open; for example, confirming "Music" when the bookmark is
				// already called "Music" does nothing.
				if (which == R.id.button1 && (text.isEmpty() || text.equals(bookmark.getName()))) {
					dialog.shake();
					return;
				}

				// The bookmark object is renamed in place and written back, and any other button
				// simply closes the dialog.
				if (which == R.id.button1) {
					BookmarkTable bt = (BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME);
					bookmark.setName(text);
					bt.update(bookmark);
				}

				dialog.dismiss();
			}
		});
	}

	void shortcut(Bookmark b) {
		// The shortcut carries only the bookmark id, so the bookmark is looked up again when the
		// shortcut is used.
		Intent inner = new Intent("com.velvatra.superexplorer2.ACTION_OPEN_BOOKMARK");
		inner.putExtra("extra_id", b.getId());

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, inner);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, b.getName());
		// The request goes to the launcher as a broadcast with the shortcut intent, its name and
		// its icon.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		/* Setup the icon */
		ThumbnailManager tm = ThumbnailManager.getInstance();
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
				Utils.createLauncherIcon(this, tm.getIconSet().getIcon(Bookmark.createDirObject(b))));

		sendBroadcast(intent);
	}

	void delete(final int position, final Bookmark bookmark) {
		Dialogs.showConfirmDialog(this,
				R.string.confirm_delete_bookmark,
				R.string.delete,
				new DialogDismissListener() {

			@Override
			public void dialogDismiss(SEDialog dialog, int which, String text) {
				// The row is deleted from the table before its removal is animated, and the flag
				// defers the change notification until the activity finishes.
				if (which == R.id.button1) {
					((BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME)).delete(bookmark, false);
					mListViewAnimator.animateRemoval(position);
					mNotifyListeners = true;
				}

				dialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/* Only return a result if the activity was started for result */
		if (getCallingActivity() != null) {
			// The returned bookmark is read from the category at the tapped position and sent back
			// in the "bookmark" extra; when there is no calling activity, a tap does nothing.
			Bookmark b = mBookmarkCategory.getItem(position).getBookmark();
			setResult(RESULT_OK, new Intent().putExtra("bookmark", b));
			finish();
		}
	}
}
