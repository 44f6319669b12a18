/*
 * Holds one page of a collection listing, with collections and files kept in document order in one
 * list. listContents requests further pages while hasMore is true and merges each page into the
 * first one, so the result carries the last merged page's end and hasMore.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class CollectionContents {

	/**
	 * Both entry kinds land in one untyped list, so callers must check each item with instanceof
	 * before casting it to Collection or File.
	 */
	@ElementListUnion({
		@ElementList(inline=true, entry="collection", type=Collection.class, required=false),
		@ElementList(inline=true, entry="file", type=File.class, required=false)
	})
	private List<Object> items;
	
	@Attribute
	private Integer start;
	@Attribute
	private Integer end;
	@Attribute
	private Boolean hasMore;
	
	public CollectionContents() {
		start = 0;
		end = 0;
		hasMore = false;
	}
	
	public List<Object> getItems() {
		return items;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getEnd() {
		return end;
	}

	public Boolean getHasMore() {
		return hasMore;
	}
	
	/**
	 * A page whose item list is null is skipped completely, and its end and hasMore are not copied
	 * either.
	 */
	public void merge(CollectionContents contents) {
		if (contents.items != null) {
			items.addAll(contents.items);
			end = contents.end;
			hasMore = contents.hasMore;
		}
	}
}
