/*
 * Menu entry that pairs a root SEFile with the label shown for it.
 */
package com.velvatra.superexplorer2.filesystem;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.res.SEResources;

public class FileSystemRoot implements MenuInterface {

	private SEFile mRoot;
	private String mLabel;

	public FileSystemRoot(SEFile root, String label) {
		mRoot = root;
		mLabel = label;
	}
	
	public SEFile getRoot() {
		return mRoot;
	}
	
	@Override
	public Drawable getIcon(Variant v) {
		return SEResources.get().getDrawable(R.drawable.ic_folder_white);
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public CharSequence getLabel() {
		return mLabel;
	}

}
