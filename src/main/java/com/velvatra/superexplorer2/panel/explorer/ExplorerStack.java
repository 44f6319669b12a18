/*
 * Keeps open explorers in push order and tells registered listeners after each put, successful pop
 * or successful remove.
 */
package com.velvatra.superexplorer2.panel.explorer;

import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ExplorerStack {
	public interface Listener {
		void onStackContentChanged(ExplorerStack which);
	}

	private Stack<Explorer> explorers = new Stack<Explorer>();
	private List<Listener> listeners = new ArrayList<Listener>();

	public ExplorerStack() {
	}

	public void put(Explorer explorer) {
		explorers.push(explorer);
		dispatchContentChanged();
	}

	/**
	 * Returns null on an empty stack, without notifying listeners.
	 */
	public Explorer pop() {
		Explorer result = null;
		if (!explorers.isEmpty()) {
			result = explorers.pop();
			dispatchContentChanged();
		}
		return result;
	}

	public void remove(Explorer explorer) {
		boolean removed = explorers.remove(explorer);
		if (removed) {
			dispatchContentChanged();
		}
	}

	/**
	 * Scans from index 0, the earliest pushed, so with several matches the oldest explorer is
	 * returned; null if none works on the descriptor.
	 */
	public Explorer find(FileSystemDescriptor descriptor) {
		for (int i = 0, s = explorers.size(); i < s; ++i) {
			Explorer explorer = explorers.get(i);
			if (explorer.worksOn(descriptor)) {
				return explorer;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return explorers.isEmpty();
	}

	public int size() {
		return explorers.size();
	}

	/**
	 * A separate list, so callers may iterate it while the stack changes.
	 */
	public List<Explorer> snapshot() {
		return new ArrayList<Explorer>(explorers);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Closes every explorer and empties the stack without calling listeners.
	 */
	public void destroy() {
		for (Explorer explorer : explorers) {
			explorer.close();
		}
		explorers.clear();
	}

	/** package access **/
	void dispatchContentChanged() {
		for (Listener listener : listeners) {
			listener.onStackContentChanged(this);
		}
	}
}
