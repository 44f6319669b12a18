package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

/**
 * A file or folder as Box API 2.0 returns it; field names follow the JSON keys.
 */
public class BoxItem {

	private String id;
	private String name;
	private String type;
	private long size;
	private String modified_at;
	private BoxItem parent;
	private BoxSharedLink shared_link;

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @return "folder" or "file"
	 */
	public String getType() {
		return this.type;
	}

	public long getSize() {
		return this.size;
	}

	/**
	 * @return ISO 8601 time of the last change, or null if the response did not carry it.
	 */
	public String getModifiedAt() {
		return this.modified_at;
	}

	/**
	 * @return The parent folder (only its id and name are filled), null for the root.
	 */
	public BoxItem getParent() {
		return this.parent;
	}

	public BoxSharedLink getSharedLink() {
		return this.shared_link;
	}

	@Override
	public String toString() {
		return type + " " + id + " \"" + name + "\" size=" + size + " modified=" + modified_at
				+ " parent=" + (parent != null ? parent.id : null);
	}
}
