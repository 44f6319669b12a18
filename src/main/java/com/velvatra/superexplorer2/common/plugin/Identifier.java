package com.velvatra.superexplorer2.common.plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names one interface of a plugin: the plugin package, the interface type bit and the index of
 * the interface within that type. The encoded form "package:type:index" is stored in
 * preferences and the database, so it must stay stable.
 */
public final class Identifier implements Parcelable {
	public static final Creator<Identifier> CREATOR = new Creator<Identifier>() {
		@Override
		public Identifier createFromParcel(Parcel in) {
			return new Identifier(in.readString(), in.readInt(), in.readInt());
		}

		@Override
		public Identifier[] newArray(int size) {
			return new Identifier[size];
		}
	};

	private final String mPackage;
	private final int mType;
	private final int mIndex;

	public Identifier(Plugin plugin, int type, int index) {
		this(plugin.getPackage(), type, index);
	}

	private Identifier(String pkg, int type, int index) {
		mPackage = pkg;
		mType = type;
		mIndex = index;
	}

	public static String encode(Plugin plugin, int type, int index) {
		return plugin.getPackage() + ":" + type + ":" + index;
	}

	/**
	 * Parses the form written by {@link #encode()}; null gives null, other strings throw
	 * IllegalArgumentException (see {@link #isValid(String)}).
	 */
	public static Identifier decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		int last = encoded.lastIndexOf(':');
		int middle = last > 0 ? encoded.lastIndexOf(':', last - 1) : -1;
		if (middle <= 0) {
			throw new IllegalArgumentException("Invalid identifier: " + encoded);
		}
		try {
			return new Identifier(encoded.substring(0, middle),
					Integer.parseInt(encoded.substring(middle + 1, last)),
					Integer.parseInt(encoded.substring(last + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid identifier: " + encoded, e);
		}
	}

	public static boolean isValid(String encoded) {
		try {
			return decode(encoded) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public String encode() {
		return mPackage + ":" + mType + ":" + mIndex;
	}

	/**
	 * Package of the plugin owning the interface.
	 */
	public String getPluginPackage() {
		return mPackage;
	}

	public int getType() {
		return mType;
	}

	public int getInterfaceIndex() {
		return mIndex;
	}

	/**
	 * Stable int form (hash of the encoded form).
	 */
	public int asInt() {
		return encode().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Identifier)) {
			return false;
		}
		Identifier that = (Identifier) o;
		return mType == that.mType && mIndex == that.mIndex
				&& (mPackage == null ? that.mPackage == null : mPackage.equals(that.mPackage));
	}

	@Override
	public int hashCode() {
		return asInt();
	}

	@Override
	public String toString() {
		return encode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPackage);
		dest.writeInt(mType);
		dest.writeInt(mIndex);
	}
}
