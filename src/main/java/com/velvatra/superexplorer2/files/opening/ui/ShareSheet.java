/*
 * Shows a bottom sheet listing the activities that can receive a share intent, and reports the one
 * the user picks. The intent comes from the "intent" argument when present, otherwise from the
 * ShareIntentCreator. onCreateDialog starts the loader, whose callbacks fill the adapter and
 * toggle the progress and empty views. A row click goes through onChoice: it stores the activity
 * name among the recent choices, passes the item to the callback and dismisses the sheet. The
 * stored recents are read back in onCreate and handed to the loader as its priority list.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.CheckableRelativeLayout;
import com.velvatra.superexplorer2.common.gui.dialogs.BottomSheet;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.lists.LazyIconicAdapter;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.files.opening.ActivityIconCreator;
import com.velvatra.superexplorer2.files.opening.ActivityItem;
import com.velvatra.superexplorer2.files.opening.ActivityListLoader;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareSheet extends RetainedDialogFragment {
	ExtraActionProvider extraActionProvider;
	CircularProgressButton progressButton;
	TextView emptyText;
	LazyIconicAdapter<ActivityItem> adapter;
	List<ActivityItem> items;
	List<String> recents = new ArrayList<>();
	OpenManager.ShareIntentCreator shareIntentCreator;
	/**
	 * Number of leading loaded items whose order is not Integer.MAX_VALUE; getView uses it to mark
	 * the last prioritised row.
	 */
	int priorityCount;
	private AsyncReturn<ActivityItem> callback;
	private ImageButton extraActionButton;

	private LoaderManager.LoaderCallbacks<List<ActivityItem>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ActivityItem>>() {
		@Override
		public Loader<List<ActivityItem>> onCreateLoader(int id, Bundle args) {
			// The progress button is shown through progressDelay with 200 passed as the delay;
			// onLoadFinished cancels it, so a quick load may finish before the button appears.
			progressDelay.run(200L);
			// An "intent" argument takes precedence over the creator, matching getIntent.
			if (getArguments().containsKey("intent"))
				return new ActivityListLoader(getActivity(), getArguments()).setPriorityList(recents);
			return new ActivityListLoader(getActivity(), shareIntentCreator).setPriorityList(recents);
		}

		@Override
		public void onLoadFinished(Loader<List<ActivityItem>> loader, List<ActivityItem> data) {
			progressDelay.cancel();
			if (data == null || data.isEmpty()) {
				ViewUtils.fadeIn(emptyText);
			} else {
				emptyText.setVisibility(View.INVISIBLE);
				// Count highly prioritised items.
				priorityCount = 0;
				// The count stops at the first MAX_VALUE item, so it assumes prioritised items
				// come first; with data ordered [3, 7, MAX, 5] it gives 2.
				for (ActivityItem item : data) {
					if (item.getOrder() == Integer.MAX_VALUE)
						break;
					priorityCount++;
				}
				adapter.clear();
				adapter.addAll(data);
			}
			// Stored even when null or empty, so onDestroy clears thumbnails only for the latest
			// result.
			items = data;
			ViewUtils.fadeOut(progressButton);
		}

		@Override
		public void onLoaderReset(Loader<List<ActivityItem>> loader) {
			adapter.clear();
		}
	};
	ScheduledRunnable progressDelay = new ScheduledRunnable(0) {
		@Override
		public void runBitchRun() {
			ViewUtils.fadeIn(progressButton);
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ActivityItem item = adapter.getItem(position);
			onChoice(item);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * The last prioritised item gets a separator drawn by the checkable layout.
		 */
		adapter = new LazyIconicAdapter<ActivityItem>(getActivity(), new ActivityIconCreator()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((CheckableRelativeLayout) v).setDrawLocation(position == priorityCount - 1 ? 1 : -1);
				return v;
			}
		};
		String choicePref = Preferences.get("share_recents", null);
		if (choicePref != null) {
			// The pipe is escaped because split takes a regular expression; "a|b|c" becomes three
			// names.
			recents.addAll(Arrays.asList(choicePref.split("\\|")));
		}
	}

	public void setShareIntentCreator(OpenManager.ShareIntentCreator shareIntentCreator) {
		this.shareIntentCreator = shareIntentCreator;
	}

	public void setCallback(AsyncReturn<ActivityItem> callback) {
		this.callback = callback;
	}

	public void setExtraActionProvider(ExtraActionProvider extraActionProvider) {
		this.extraActionProvider = extraActionProvider;
	}

	/**
	 * Returns null when the creator throws; the exception is only logged.
	 */
	public Intent getIntent() {
		if (getArguments().containsKey("intent"))
			return (getArguments().getParcelable("intent"));
		else {
			try {
				return shareIntentCreator.call();
			} catch (Exception e) {
				SELog.e(e);
			}
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_share, null);
		((TextView) v.findViewById(R.id.title)).setText(R.string.send_to);
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setOnItemClickListener(itemClickListener);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		BottomSheet dialog = new BottomSheet(getActivity());
		dialog.setContentView(v);
		progressButton = (CircularProgressButton) dialog.findViewById(R.id.progress_bar);
		emptyText = (TextView) dialog.findViewById(R.id.empty_text);

		// Extra action handling.
		extraActionButton = (ImageButton) v.findViewById(R.id.action_extra);
		if (extraActionProvider != null) {
			extraActionButton.setVisibility(View.VISIBLE);
			// The icon always uses the LIGHT variant of the provider's menu entry.
			extraActionButton.setImageDrawable(extraActionProvider.getMenuInterface().getIcon(MenuInterface.Variant.LIGHT));
			extraActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					extraActionProvider.onActionSelected();
				}
			});
		}

		// The fragment's arguments are passed as the loader bundle, though onCreateLoader reads
		// getArguments directly.
		getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
		return dialog;
	}

	public void changeIntent(Intent intent) {
		Bundle arguments = getArguments();
		// Writes into the fragment's own argument bundle, so the restarted loader and later
		// getIntent calls both see the new intent.
		arguments.putParcelable("intent", intent);
		// Cleared before the restart so rows for the previous intent are not shown while the new
		// list loads.
		adapter.clear();
		getLoaderManager().restartLoader(0, arguments, loaderCallbacks);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (items != null)
			ThumbnailManager.getInstance().clear(items);
	}

	void onChoice(ActivityItem item) {
		// Saved before the callback runs, so the choice is recorded even if the callback dismisses
		// or fails.
		saveChoice(item.activityInfo.name);

		if (callback != null)
			callback.onReturn(item);

		dismiss();
	}

	private void saveChoice(String choice) {
		// Duplicates are not removed, so picking the same activity twice stores it twice.
		recents.add(0, choice);
		StringBuilder builder = new StringBuilder();
		// Keeps at most three names. With recents [a, b, c] and choice x the list becomes [x, a,
		// b, c], count is min(2, 3) = 2, and "x|a|b" is stored; with no earlier recents count is 0
		// and only "x" is stored.
		int count = Math.min(2, recents.size() - 1);
		for (int i = 0; i <= count; i++) {
			builder.append(recents.get(i));
			if (i < count)
				builder.append("|");
		}
		Preferences.put("share_recents", builder.toString(), false);
	}
}
