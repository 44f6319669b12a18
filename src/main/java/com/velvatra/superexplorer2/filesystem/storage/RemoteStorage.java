/*
 * Represents one remote storage as a row of the "storages" table and as a drawer storage device,
 * with its plugin, file-system descriptor, quota, list position and usage count. The static
 * lookups build a probe object with only the id or the descriptor set and let the storages table's
 * selectOne fill in the stored row. Instances also travel between components as Parcelables, but
 * the plugin is not written to the parcel, so unparceled copies have no plugin.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

public class RemoteStorage implements TableRow, StorageDevice {

	private long mId;
	private StoragePlugin mPlugin;
	private FileSystemDescriptor mFileSystem;
	// one quota object, so a figure set on getQuota() (the drawer's quota broadcast) is the one shown
	private final Quota mQuota = new Quota(0, 0);
	private int mPosition;
	private int mUsageCount;

	/**
	 * Probe with only the id set; selectOne returns the stored row for it.
	 */
	public static RemoteStorage getById(long id) {
		RemoteStorage s = new RemoteStorage((StoragePlugin) null).setId(id);
		StoragesTable table = (StoragesTable) SEDatabase.getInstance().getTable("storages");
		return table.selectOne(s);
	}

	/**
	 * Returns null without querying the table when no descriptor exists for the id.
	 */
	public static RemoteStorage getByDescriptorId(long descriptorId) {
		FileSystemDescriptor fs = FileSystemDescriptor.getById(descriptorId);
		if (fs != null) {
			RemoteStorage s = new RemoteStorage((StoragePlugin) null).setFileSystem(fs);
			StoragesTable table = (StoragesTable) SEDatabase.getInstance().getTable("storages");
			return table.selectOne(s);
		}
		return null;
	}

	/**
	 * A null plugin is accepted; getIcon() then yields no icon.
	 */
	public RemoteStorage(StoragePlugin plugin) {
		mPlugin = plugin;
	}

	public StoragePlugin getPlugin() {
		return mPlugin;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public RemoteStorage setId(long id) {
		mId = id;
		return this;
	}

	public RemoteStorage setFileSystem(FileSystemDescriptor fs) {
		mFileSystem = fs;
		return this;
	}

	/**
	 * The space getters and setters read and write the shared quota object, so they reflect values
	 * set through getQuota() too.
	 */
	public long getTotalSpace() {
		return mQuota.getTotalSpace();
	}

	public RemoteStorage setTotalSpace(long totalSpace) {
		mQuota.setTotalSpace(totalSpace);
		return this;
	}

	public long getUsedSpace() {
		return mQuota.getUsedSpace();
	}

	public RemoteStorage setUsedSpace(long usedSpace) {
		mQuota.setUsedSpace(usedSpace);
		return this;
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	public RemoteStorage setPosition(int position) {
		mPosition = position;
		return this;
	}

	@Override
	public int getUsageCount() {
		return mUsageCount;
	}

	public RemoteStorage setUsageCount(int usageCount) {
		mUsageCount = usageCount;
		return this;
	}

	@Override
	public String getLabel() {
		// The label comes from the descriptor, so a descriptor must be set before this is called.
		return mFileSystem.getDisplayName();
	}

	@Override
	public Drawable getIcon(Variant v) {
		// Storages loaded through getById, getByDescriptorId or a parcel have no plugin and so get
		// a null icon.
		return mPlugin == null ? null : mPlugin.getIcon(mFileSystem, v);
	}

	@Override
	public Quota getQuota() {
		return mQuota;
	}

	@Override
	public Type getType() {
		return Type.REMOTE;
	}

	@Override
	public FileSystemDescriptor getDescriptor() {
		return mFileSystem;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeParcelable(mFileSystem, 0);
		dest.writeLong(mQuota.getTotalSpace());
		dest.writeLong(mQuota.getUsedSpace());
		dest.writeInt(mPosition);
		dest.writeInt(mUsageCount);
	}

	public static final Parcelable.Creator<RemoteStorage> CREATOR = new Parcelable.Creator<RemoteStorage>() {
		public RemoteStorage createFromParcel(Parcel in) {
			return new RemoteStorage(in);
		}

		public RemoteStorage[] newArray(int size) {
			return new RemoteStorage[size];
		}
	};

	/**
	 * Leaves mPlugin null because the plugin is not part of the parcel.
	 */
	private RemoteStorage(Parcel in) {
		mId = in.readLong();
		mFileSystem = in.readParcelable(FileSystemDescriptor.class.getClassLoader());
		mQuota.setTotalSpace(in.readLong());
		mQuota.setUsedSpace(in.readLong());
		mPosition = in.readInt();
		mUsageCount = in.readInt();
	}

}
