/*
 * Gson model of a Copy file or folder, with field names matching the JSON keys such as
 * date_last_synced; folder listings nest more entries in children.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib.model;

import java.util.Collection;

public class Entry {

	private String id;

	private String path;

	private String name;

	private String type;

	private long size;

	private long date_last_synced;

	private String url;

	private String thumb;

	private Collection<Entry> children;

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	public long getLastSynced() {
		return date_last_synced;
	}

	public String getUrl() {
		return url;
	}

	public String getThumb() {
		return thumb;
	}

	public Collection<Entry> getChildren() {
		return children;
	}

	public boolean isDirectory() {
		// Any non-null type other than "file" counts as a folder, and an entry with no type counts
		// as a file.
		return type != null && !type.equals("file");
	}

	public boolean hasChildren() {
		// Both a null and an empty children collection give false.
		return children != null && children.size() > 0;
	}
}
