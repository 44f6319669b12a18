/*
 * Adapts a Bookmark to the drawer menu and sort interfaces. The label, subtitle, id, usage count
 * and position all come from the wrapped bookmark.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface;

/**
 * A menu item for a bookmark.
 */
public class BookmarkItem implements MenuInterface, CategorySortInterface {

	private Bookmark mBookmark;
	private StoragePlugin mPlugin;

	public BookmarkItem(Bookmark bookmark, StoragePlugin plugin) {
		mBookmark = bookmark;
		mPlugin = plugin;
	}

	public Bookmark getBookmark() {
		return mBookmark;
	}

	@Override
	public Drawable getIcon(Variant variant) {
		// A null plugin yields no icon. BookmarkLoader passes null when no plugin is registered
		// for the bookmark's file system.
		return mPlugin == null ? null : mPlugin.getIcon(mBookmark.getFileSystem(), variant);
	}

	@Override
	public CharSequence getLabel() {
		return mBookmark.getName();
	}

	/**
	 * The bookmark's path serves as the list subtitle.
	 */
	public CharSequence getDescription() {
		return mBookmark.getPath();
	}

	@Override
	public long getId() {
		return mBookmark.getId();
	}

	@Override
	public int getUsageCount() {
		return mBookmark.getUsageCount();
	}

	@Override
	public int getPosition() {
		return mBookmark.getPosition();
	}
}
