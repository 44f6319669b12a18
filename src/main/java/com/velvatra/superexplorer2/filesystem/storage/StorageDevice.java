/*
 * Common contract for storage entries: parcelable, menu-capable and sortable, each reporting a
 * quota, a file system descriptor, a kind and a path, which may be null for remote entries.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.os.Parcelable;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface;

public interface StorageDevice extends Parcelable, MenuInterface, CategorySortInterface {

	public enum Type {
		INTERNAL, EXTERNAL, USB, ROOT, REMOTE
	}

	Quota getQuota();

	FileSystemDescriptor getDescriptor();

	Type getType();

	String getPath();

}
