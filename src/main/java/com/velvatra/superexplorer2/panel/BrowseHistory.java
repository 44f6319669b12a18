package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.HashMap;

/**
 * Per-explorer memory of visited directories: path -> the directory object and the list scroll
 * position it was left at. In memory only.
 */
public class BrowseHistory
{
	public static class Entry
	{
		public final SEFile file;
		public final int position;

		Entry(SEFile file, int position)
		{
			this.file = file;
			this.position = position;
		}
	}

	private final HashMap<String, Entry> entries = new HashMap<String, Entry>();

	public BrowseHistory()
	{
	}

	public synchronized boolean has(String path)
	{
		return path != null && entries.containsKey(path);
	}

	public synchronized Entry get(String path)
	{
		return entries.get(path);
	}

	/**
	 * Called when leaving a directory; a later save for the same path replaces the entry.
	 */
	public synchronized void save(SEFile dir, int position)
	{
		if (dir != null && dir.getPath() != null)
		{
			entries.put(dir.getPath(), new Entry(dir, position));
		}
	}
}
