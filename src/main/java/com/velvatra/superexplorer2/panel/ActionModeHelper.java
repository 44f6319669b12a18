/*
 * Lets the user check files in a list and act on them. The view's check, click and long-click
 * listeners toggle items in the list's adapter, and the adapter holds which items are checked.
 * After every change, the mode starts if any item is checked and ends if none is. Its title shows
 * the number checked. Clicks open a file when no mode is active. Copy, cut, delete and share act
 * on the checked items. Ending the mode, by the user or by the code, clears all checks.
 */
package com.velvatra.superexplorer2.panel;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.SolidAdapter;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;

/**
 * Contextual action bar for a list of files outside the panels (recents, rankings). Checking an
 * item starts the support action mode of the host activity, unchecking the last one finishes it.
 * The default file actions work on the checked items of the list's adapter; subclasses add their
 * own items before calling super.
 */
public abstract class ActionModeHelper implements ActionMode.Callback
{
	private final SolidListView listView;
	/**
	 * Non-null only from startActionMode until onDestroyActionMode; the click listener uses it to
	 * choose between toggling and opening.
	 */
	private ActionMode actionMode;
	private final OpenManager openManager = new OpenManager();

	public ActionModeHelper(SolidListView listView)
	{
		this.listView = listView;

		listView.setOnCheckListener(new SolidListView.OnCheckListener()
		{
			@Override
			public void onChecked(int position)
			{
				// List positions count header views, so with one header, position 3 is adapter
				// index 2.
				int index = position - ActionModeHelper.this.listView.getHeaderViewsCount();
				SolidAdapter<SEFile> adapter = getAdapter();
				if (adapter != null) {
					adapter.setItemChecked(index, !adapter.isItemChecked(index));
					onCheckedItemsChanged();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				int index = position - ActionModeHelper.this.listView.getHeaderViewsCount();
				SolidAdapter<SEFile> adapter = getAdapter();
				if (adapter == null) {
					return false;
				}
				// A long click always checks the item and never unchecks it. Returning true
				// consumes the event, so no click follows it.
				adapter.setItemChecked(index, true);
				onCheckedItemsChanged();
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int index = position - ActionModeHelper.this.listView.getHeaderViewsCount();
				SolidAdapter<SEFile> adapter = getAdapter();
				if (adapter == null) {
					return;
				}

				// in action mode a click toggles the item, otherwise it opens the file
				if (actionMode != null)
				{
					adapter.setItemChecked(index, !adapter.isItemChecked(index));
					onCheckedItemsChanged();
				}
				else
				{
					Object item = adapter.getItem(index);
					if (item instanceof SEFile) {
						// An item that is not an SEFile is ignored.
						openManager.open((SEFile) item, getFileSystem(), null);
					}
				}
			}
		});
	}

	protected abstract FileSystem getFileSystem();

	/** Starts the action mode, e.g. to restore it after recreation. */
	public void startActionMode()
	{
		if (actionMode == null)
		{
			AppCompatActivity activity = findActivity(listView.getContext());
			if (activity != null) {
				// With no AppCompatActivity in the context chain, no mode starts and actionMode
				// stays null.
				actionMode = activity.startSupportActionMode(this);
			}
		}
		else
		{
			// invalidate re-runs onPrepareActionMode, which refreshes the title and count.
			actionMode.invalidate();
		}
	}

	public void finishActionMode()
	{
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@SuppressWarnings("unchecked")
	SolidAdapter<SEFile> getAdapter()
	{
		// a grid hands out its header wrapper; the items are in the wrapped adapter
		android.widget.ListAdapter adapter = listView.getAdapter() instanceof android.widget.WrapperListAdapter
				? ((android.widget.WrapperListAdapter) listView.getAdapter()).getWrappedAdapter() : listView.getAdapter();
		// Null when the list has no SolidAdapter; every listener and callback checks for this
		// before using it.
		return adapter instanceof SolidAdapter ? (SolidAdapter<SEFile>) adapter : null;
	}

	private void onCheckedItemsChanged()
	{
		SolidAdapter<SEFile> adapter = getAdapter();
		if (adapter.hasCheckedItems())
		{
			startActionMode();
			if (actionMode != null) {
				actionMode.setTitle(String.valueOf(adapter.getCheckedItemCount()));
			}
		}
		else
		{
			// finish leads to onDestroyActionMode, which nulls actionMode and clears the checks.
			finishActionMode();
		}
	}

	private static AppCompatActivity findActivity(Context context)
	{
		// Walks the wrapper chain until it reaches an AppCompatActivity or a context that is not a
		// wrapper.
		while (context instanceof ContextWrapper)
		{
			if (context instanceof AppCompatActivity) {
				return (AppCompatActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		menu.add(0, R.id.action_copy, 0, R.string.copy).setIcon(R.drawable.ic_action_copy);
		menu.add(0, R.id.action_cut, 0, R.string.cut).setIcon(R.drawable.ic_action_cut);
		menu.add(0, R.id.action_delete, 0, R.string.delete).setIcon(R.drawable.ic_action_delete);
		menu.add(0, R.id.action_share, 0, R.string.share);
		// Returning true lets the mode start; false would cancel it.
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		SolidAdapter<SEFile> adapter = getAdapter();
		if (adapter != null) {
			mode.setTitle(String.valueOf(adapter.getCheckedItemCount()));
		}
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		SolidAdapter<SEFile> adapter = getAdapter();
		if (adapter == null) {
			return false;
		}

		switch (item.getItemId())
		{
			case R.id.action_copy:
			case R.id.action_cut:
				// outside the panels the first panel's clipboard takes the files
				Clipboard.getInstance(0).setContent(item.getItemId(), getFileSystem(), adapter.getCheckedItems());
				finishActionMode();
				return true;

			case R.id.action_delete:
				// The mode stays open until the delete reports back through the callback.
				OperationHelper.delete(listView.getContext(), getFileSystem(), adapter.getCheckedItems().snapshot(), new AsyncReturn<Void>()
				{
					@Override
					public void onReturn(Void result)
					{
						finishActionMode();
					}
				});
				return true;

			case R.id.action_share:
				// Sharing leaves the mode and the checks as they are.
				openManager.share(adapter.getCheckedItems().snapshot(), getFileSystem());
				return true;

			default:
				return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Cleared first, so the next check starts a new mode.
		actionMode = null;
		SolidAdapter<SEFile> adapter = getAdapter();
		if (adapter != null) {
			adapter.clearCheckedItems();
		}
	}
}
