package com.velvatra.superexplorer2.common;

import android.util.SparseArray;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy/cut clipboard of one panel, one instance per panel index. The selection is held as given
 * (the panel's live checked items), so it changes while the panel's selection does. Listeners
 * are told on every change, with null when a clipboard is cleared. Used on the main thread.
 */
public class Clipboard {

	/**
	 * Told when a clipboard gets content (data) or is cleared (null).
	 */
	public interface ContentListener {
		void onContentChanged(SelectionData<SEFile> data);
	}

	private static final SparseArray<Clipboard> sInstances = new SparseArray<Clipboard>();
	private static final List<ContentListener> sListeners = new ArrayList<ContentListener>();

	/**
	 * R.id.action_copy or R.id.action_cut; 0 when empty.
	 */
	public int action;
	public FileSystem fileSystem;
	public SelectionData<SEFile> selection;

	private final int index;

	private Clipboard(int index) {
		this.index = index;
	}

	public static synchronized Clipboard getInstance(int panelIndex) {
		Clipboard clipboard = sInstances.get(panelIndex);
		if (clipboard == null) {
			clipboard = new Clipboard(panelIndex);
			sInstances.put(panelIndex, clipboard);
		}
		return clipboard;
	}

	/**
	 * The clipboards that hold content, by panel index.
	 */
	public static synchronized Clipboard[] getActive() {
		List<Clipboard> active = new ArrayList<Clipboard>();
		for (int i = 0; i < sInstances.size(); i++) {
			Clipboard clipboard = sInstances.valueAt(i);
			if (clipboard.hasContent()) {
				active.add(clipboard);
			}
		}
		return active.toArray(new Clipboard[active.size()]);
	}

	public static int getFilledClipboardsCount() {
		return getActive().length;
	}

	public static boolean hasAnyClipboardWithContent() {
		return getFilledClipboardsCount() > 0;
	}

	public static void addContentListener(ContentListener listener) {
		synchronized (sListeners) {
			if (!sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void removeContentListener(ContentListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	private static void notifyListeners(SelectionData<SEFile> data) {
		ContentListener[] listeners;
		synchronized (sListeners) {
			listeners = sListeners.toArray(new ContentListener[sListeners.size()]);
		}
		for (ContentListener listener : listeners) {
			listener.onContentChanged(data);
		}
	}

	/**
	 * @param action R.id.action_copy or R.id.action_cut
	 */
	public void setContent(int action, FileSystem fileSystem, SelectionData<SEFile> selection) {
		this.action = action;
		this.fileSystem = fileSystem;
		this.selection = selection;
		notifyListeners(selection);
	}

	/**
	 * Empties the clipboard. fileSystem keeps the source of the cleared content, so listeners can
	 * still compare it.
	 */
	public void clear() {
		action = 0;
		selection = null;
		notifyListeners(null);
	}

	public boolean isEmpty() {
		return selection == null || selection.size() == 0;
	}

	public boolean hasContent() {
		return !isEmpty();
	}

	public boolean isCopy() {
		return action == R.id.action_copy;
	}

	/**
	 * Index of the panel this clipboard belongs to.
	 */
	public int getIndex() {
		return index;
	}
}
