package com.velvatra.superexplorer2.common.interfaces;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

import java.util.List;

/**
 * The view side a DisplayController draws into (a panel or the folder picker). Called on the main
 * thread.
 */
public interface DisplayReceiver {

	ViewGroup getView();

	AbsListView getListView();

	Context getContext();

	Displayable getDisplayable();

	int getIndex();

	void setFileList(Explorer.DirectoryInfo directoryInfo);

	void appendToFileList(List<SEFile> files);

	void removeFromFileList(List<SEFile> files);

	void updateFile(SEFile oldFile, SEFile newFile);

	/**
	 * Switches the list layout, then runs afterSet.
	 */
	void setListType(ListType type, boolean changingFast, Runnable afterSet);

	void setRefreshing(boolean refreshing);

	void dim(boolean dim);

	void resetView();

	boolean tryOpenWithPlugin(SEFile file, boolean showSpecific);
}
