package com.velvatra.superexplorer2.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Total and used bytes of a storage. A total of Long.MAX_VALUE means unlimited; 0/0 means the
 * usage is not known. A file system keeps its quota until invalidate() marks it stale.
 */
public class Quota implements Parcelable {

	private long totalSpace;
	private long usedSpace;
	private boolean valid = true;

	public Quota(long totalSpace, long usedSpace) {
		this.totalSpace = totalSpace;
		this.usedSpace = usedSpace;
	}

	protected Quota(Parcel in) {
		totalSpace = in.readLong();
		usedSpace = in.readLong();
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getUsedSpace() {
		return usedSpace;
	}

	public long getFreeSpace() {
		return totalSpace - usedSpace;
	}

	public Quota setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
		return this;
	}

	public Quota setUsedSpace(long usedSpace) {
		this.usedSpace = usedSpace;
		return this;
	}

	/**
	 * Used space in percent of the total; 0 when the total is unknown or unlimited.
	 */
	public int getPercentUsed() {
		if (totalSpace <= 0 || isUnlimited()) {
			return 0;
		}
		return (int) (usedSpace * 100d / totalSpace);
	}

	public boolean isEmpty() {
		return totalSpace == 0 && usedSpace == 0;
	}

	public boolean isUnlimited() {
		return totalSpace == Long.MAX_VALUE;
	}

	public boolean isValid() {
		return valid;
	}

	public void invalidate() {
		valid = false;
	}

	/**
	 * Adds the other quota's total and used bytes to this one; an unlimited total stays unlimited.
	 */
	public Quota merge(Quota other) {
		totalSpace = (isUnlimited() || other.isUnlimited()) ? Long.MAX_VALUE : totalSpace + other.totalSpace;
		usedSpace += other.usedSpace;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(totalSpace);
		dest.writeLong(usedSpace);
	}

	public static final Creator<Quota> CREATOR = new Creator<Quota>() {
		@Override
		public Quota createFromParcel(Parcel in) {
			return new Quota(in);
		}

		@Override
		public Quota[] newArray(int size) {
			return new Quota[size];
		}
	};

	@Override
	public String toString() {
		return "Quota{total=" + totalSpace + ", used=" + usedSpace + "}";
	}
}
