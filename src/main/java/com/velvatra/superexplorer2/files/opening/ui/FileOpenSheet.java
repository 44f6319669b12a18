/*
 * Shows a bottom sheet listing the activities that can open a file. A loader builds the list from
 * the fragment arguments ("intent" and an optional "association"). The user's pick goes to
 * Callback with result 0 from the primary button ("always") and 1 from the secondary button or a
 * repeat tap ("only once"). When an association matches, the adapter puts that activity first and
 * inserts a header after it, which shifts later positions by one. Choosing "open as" sets a new
 * MIME type on the intent and restarts the loader.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.BottomSheet;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.lists.LazyIconicAdapter;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.opening.ActivityIconCreator;
import com.velvatra.superexplorer2.files.opening.ActivityItem;
import com.velvatra.superexplorer2.files.opening.ActivityListLoader;
import com.velvatra.superexplorer2.files.opening.FileAssociation;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

import java.util.Collection;
import java.util.List;

public class FileOpenSheet extends RetainedDialogFragment {
	ItemAdapter adapter;
	List<ActivityItem> items;
	FileAssociation association;
	CircularProgressButton progressButton;
	TextView primaryButton, secondaryButton, emptyText;
	View sheetView;
	Callback callback;
	/**
	 * A value of -1 means nothing is selected. Clicks compare against it, so a second tap on the
	 * same row opens that item once.
	 */
	int selectedPosition = -1;

	public interface Callback {
		void onChoice(ActivityItem activityItem, int result);
	}

	LoaderManager.LoaderCallbacks<List<ActivityItem>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ActivityItem>>() {
		@Override
		public Loader<List<ActivityItem>> onCreateLoader(int id, Bundle args) {
			// Shows the progress button only if loading takes longer than 200 ms. onLoadFinished
			// cancels it, so a fast load never shows it.
			progressRunnable.runDelayedOnce();

			return new ActivityListLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<List<ActivityItem>> loader, List<ActivityItem> items) {
			progressRunnable.cancel();

			if (items == null || items.isEmpty()) {
				// No possible actions found
				ViewUtils.fadeIn(emptyText);

				// Set text on the buttons
				primaryButton.setText(R.string.open_as);
				secondaryButton.setText(R.string.cancel);
			} else {
				emptyText.setVisibility(View.INVISIBLE);

				adapter.clear();
				adapter.addAll(items);
				// Position 0 is preselected only if the association's activity was found and moved
				// to the top.
				selectedPosition = adapter.getDefaultItem() != null ? 0 : -1;

				secondaryButton.setText(R.string.only_once);
				primaryButton.setText(R.string.always);
			}

			FileOpenSheet.this.items = items;

			ViewUtils.fadeOut(progressButton);

			// Buttons are enabled at once when the list is empty (open as or cancel) or when an
			// association exists. Otherwise they stay disabled until the user clicks a row.
			setButtonsEnabled(items == null || items.isEmpty() || association != null);
		}

		@Override
		public void onLoaderReset(Loader<List<ActivityItem>> loader) {
			adapter.clear();
		}
	};

	ScheduledRunnable progressRunnable = new ScheduledRunnable(200) {
		@Override
		public void runBitchRun() {
			ViewUtils.fadeIn(progressButton);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ItemAdapter(this);

		association = getArguments().getParcelable("association");

		if (association != null) {
			// This preselection lasts only until onLoadFinished sets selectedPosition again.
			selectedPosition = 0;
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_file_open, null);
		((TextView)sheetView.findViewById(R.id.title)).setText(R.string.open_the_file_using);

		ListView list = (ListView)sheetView.findViewById(android.R.id.list);
		list.setOnItemClickListener(itemClickListener);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		BottomSheet sheet = new BottomSheet(getActivity());
		sheet.setContentView(sheetView);

		progressButton = (CircularProgressButton)sheet.findViewById(R.id.progress_bar);
		emptyText = (TextView)sheet.findViewById(R.id.empty_text);
		primaryButton = (TextView)sheet.findViewById(R.id.button1);
		secondaryButton = (TextView)sheet.findViewById(R.id.button2);
		primaryButton.setTextColor(SEResources.getAccentColor());
		primaryButton.setOnClickListener(buttonClickListener);
		secondaryButton.setOnClickListener(buttonClickListener);
		setButtonsEnabled(false);

		sheetView.findViewById(R.id.action_open_as).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchOpenAs();
			}
		});

		// Loader id 0 is the same id that launchOpenAs restarts. The arguments bundle carries the
		// intent to ActivityListLoader.
		getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
		return sheet;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (items != null) {
			// Releases the thumbnails kept for the loaded items.
			ThumbnailManager.getInstance().clear(items);
		}
	}

	void setButtonsEnabled(boolean enabled) {
		ViewUtils.setEnabled(primaryButton, enabled);
		ViewUtils.setEnabled(secondaryButton, enabled);
	}

	public ListView getListView() {
		return (ListView)getDialog().findViewById(android.R.id.list);
	}

	void launchOpenAs() {
		OpenAsDialog openAsDialog = new OpenAsDialog();
		openAsDialog.setCallback(new AsyncReturn<String>() {
			@Override
			public void onReturn(String object) {
				final Bundle args = getArguments();
				final Intent intent = args.getParcelable("intent");
				// Keeps the data URI and replaces only the MIME type. Putting the intent back into
				// the arguments means later loads use the new type.
				intent.setDataAndType(intent.getData(), object);
				args.putParcelable("intent", intent);
				adapter.clear();
				getLoaderManager().restartLoader(0, args, loaderCallbacks);
			}
		});

		openAsDialog.show(getFragmentManager(), "open_as");
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A second click on the selected item opens it once
			if (position == selectedPosition && callback != null) {
				// The sheet is dismissed here, but the rest of the method still runs and updates
				// the selection.
				callback.onChoice(adapter.getItem(position), 1);
				FileOpenSheet.this.dismiss();
			}

			// The buttons were disabled before the first row click; this enables them.
			if (!primaryButton.isEnabled()) {
				setButtonsEnabled(true);
			}

			selectedPosition = position;
		}
	};

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (items == null || items.isEmpty()) {
				// Nothing to choose from: button1 opens "open as", button2 cancels
				if (v.getId() == R.id.button1) {
					launchOpenAs();
				} else {
					FileOpenSheet.this.dismiss();
				}
			} else {
				// button1 gives result 0; any other button gives 1.
				final int button = v.getId() == R.id.button1 ? 0 : 1;

				if (callback != null) {
					final ListView list = getListView();
					ActivityItem item = null;

					// User checked an item, so return it
					if (list.getCheckedItemCount() == 1) {
						// Goes through adapter.getItem, so the header offset is taken into
						// account. Because the header is not enabled, a checked row is never the
						// header.
						item = adapter.getItem(list.getCheckedItemPosition());
					} else if (adapter.getDefaultItem() != null) {
						// Nothing is checked, so it falls back to the association's activity. With
						// neither a checked row nor a default, the sheet shakes and stays open.
						item = adapter.getDefaultItem();
					}

					if (item != null) {
						callback.onChoice(item, button);
						FileOpenSheet.this.dismiss();
					} else {
						ViewUtils.shake(sheetView);
					}
				}
			}
		}
	};

	/**
	 * Shows the list with a virtual layout: 0 is the default item, 1 is the header, and the rest
	 * map to the underlying index minus one. Example: three apps [A,B,C] with the association
	 * matching C become [C,B,A]. The count is 4, with 0=C, 1=header, 2=B, 3=A.
	 */
	static class ItemAdapter extends LazyIconicAdapter<ActivityItem> {
		final FileOpenSheet sheet;
		private ActivityItem defaultItem;

		public ItemAdapter(FileOpenSheet sheet) {
			super(sheet.getActivity(), new ActivityIconCreator());

			this.sheet = sheet;
		}

		public ActivityItem getDefaultItem() {
			return defaultItem;
		}

		@Override
		public void addAll(Collection<? extends ActivityItem> collection) {
			// Reorders the caller's list in place, which is the same list the sheet keeps as
			// items.
			final boolean reorder = sheet.association != null;

			if (reorder) {
				List<ActivityItem> list = (List<ActivityItem>)collection;
				String className = sheet.association.className;

				for (int i = 0; i < list.size(); i++) {
					ActivityItem item = list.get(i);

					// Matches by activity class name only, not by package, and stops at the first
					// match.
					if (item.activityInfo.name.equals(className)) {
						Utils.swap(list, 0, i);
						defaultItem = item;
						break;
					}
				}
			}

			super.addAll(collection);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				return super.getView(position, convertView, parent);
			} else {
				if (convertView == null) {
					// The header is inflated once with the "other apps" text and reused as is when
					// recycled.
					convertView = sheet.getActivity().getLayoutInflater().inflate(R.layout.textview_header_simple, parent, false);
					((TextView)convertView).setText(R.string.other_apps);
					return convertView;
				}
			}

			return convertView;
		}

		@Override
		public ActivityItem getItem(int position) {
			if (defaultItem != null) {
				if (position == 0) return defaultItem;
				if (position == 1) return null; // Header
				return super.getItem(position - 1);
			} else return super.getItem(position);
		}

		@Override
		public void clear() {
			// Clearing defaultItem returns getCount and getItem to unshifted positions before the
			// next load.
			if (defaultItem != null) defaultItem = null;
			super.clear();
		}

		@Override
		public int getCount() {
			if (defaultItem != null) return super.getCount() + 1;
			return super.getCount();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 1 is a header, and only when a default item exists.
			if (defaultItem != null && position == 1) return 1;
			return 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Makes the header row unclickable, so it can never be picked or checked.
			return getItemViewType(position) == 0;
		}
	}
}
