/*
 * Wraps one activity that can handle an intent, with its label and a priority order, so lists of
 * choices can be sorted and identified by the activity class name. Items given a non-negative
 * order are compared by that order; items that keep the Integer.MAX_VALUE sentinel are compared
 * with each other by label.
 */
package com.velvatra.superexplorer2.files.opening;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.util.Utils;

public class ActivityItem implements Comparable<ActivityItem>, StringIdentity {
	public ActivityInfo activityInfo;
	public PackageManager packageManager;
	public String label;
	/**
	 * Integer.MAX_VALUE means no priority, and setOrder keeps it for negative input such as -1
	 * from List.indexOf.
	 */
	private int order = Integer.MAX_VALUE;

	public ActivityItem(PackageManager packageManager, ActivityInfo info) {
		this.activityInfo = info;
		// The label is loaded once here, so later sorting and toString use this fixed text.
		this.label = info.loadLabel(packageManager).toString();
		this.packageManager = packageManager;
	}

	public ActivityItem setOrder(int order) {
		if (order >= 0) this.order = order;
		return this;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public String getIdentity() {
		return activityInfo.name;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int compareTo(ActivityItem another) {
		// Items without an order are sorted by label
		return order == Integer.MAX_VALUE && another.order == Integer.MAX_VALUE ?
				label.compareTo(another.label) :
				Utils.compare(order, another.order);
	}
}
