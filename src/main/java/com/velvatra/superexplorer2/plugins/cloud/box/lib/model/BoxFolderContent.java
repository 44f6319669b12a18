package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a folder listing or search result (also the body of an upload response).
 */
public class BoxFolderContent {

	private int total_count;
	private int offset;
	private int limit;
	private List<BoxItem> entries;

	public List<BoxItem> getEntries() {
		return entries != null ? entries : new ArrayList<BoxItem>();
	}

	public int getTotalCount() {
		return this.total_count;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getLimit() {
		return this.limit;
	}
}
