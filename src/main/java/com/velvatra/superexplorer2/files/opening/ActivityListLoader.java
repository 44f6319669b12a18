/*
 * Loads in the background the activities that can handle an intent, taken either from a Callable
 * called at load time or from the "intent" parcelable in the arguments bundle. Each resolved
 * activity becomes an ActivityItem whose order is its index in the priority list. For send intents
 * the Bluetooth share activity is added when resolution did not return it, and the list is sorted
 * before it is returned.
 */
package com.velvatra.superexplorer2.files.opening;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.velvatra.superexplorer2.util.ItemListLoader;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ActivityListLoader extends ItemListLoader<ActivityItem> {
	Intent intent;
	Callable<Intent> intentProvider;
	List<String> priorityList = new ArrayList<String>();

	public ActivityListLoader(Context context, Callable<Intent> intentProvider) {
		super(context);
		this.intentProvider = intentProvider;
	}

	public ActivityListLoader(Context context, Bundle arguments) {
		super(context);
		this.intent = arguments.getParcelable("intent");
	}

	public ActivityListLoader setPriorityList(List<String> priorityList) {
		this.priorityList = priorityList;
		return this;
	}

	@Override
	public List<ActivityItem> loadInBackground() {
		// A provider overwrites any intent set before; if it throws, the load ends with null.
		if (intentProvider != null)
			try {
				intent = intentProvider.call();
			} catch (Exception e) {
				SELog.e(e);
				return null;
			}

		// A null result stands for nothing to offer, and FileOpenSheet treats it like an empty
		// list.
		if (intent == null) return null;

		boolean isShareIntent = Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());

		final List<ResolveInfo> resolveInfos = OpenManager.queryIntentActivities(getContext(), intent);
		List<ActivityItem> list = new ArrayList<ActivityItem>(resolveInfos.size());
		final PackageManager packageManager = getContext().getPackageManager();
		boolean bluetoothOpp = false;

		for (ResolveInfo r : resolveInfos) {
			list.add(new ActivityItem(packageManager, r.activityInfo)
					.setOrder(priorityList.indexOf(r.activityInfo.name)));

			if (isShareIntent) {
				// Records whether the Bluetooth share activity was already resolved, so it is not
				// added a second time below.
				bluetoothOpp |= r.activityInfo.name.equals("com.android.bluetooth.opp.BluetoothOppLauncherActivity");
			}
		}

		// Share intents always offer Bluetooth, even if it was not resolved
		if (isShareIntent && !bluetoothOpp) {
			ComponentName cn = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");

			try {
				ActivityInfo activityInfo = packageManager.getActivityInfo(cn, 0);
				list.add(new ActivityItem(packageManager, activityInfo)
						.setOrder(priorityList.indexOf("com.android.bluetooth.opp.BluetoothOppLauncherActivity")));
			} catch (PackageManager.NameNotFoundException e) {
				SELog.e(e);
			}
		}

		Collections.sort(list);

		return list;
	}
}
