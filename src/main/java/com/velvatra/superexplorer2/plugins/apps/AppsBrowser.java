/*
 * Adds an applications entry that aggregates files into a dedicated file system. createFileSystem
 * builds an AppsFileSystem named after the plugin's label. The list decorator adjusts how its
 * entries appear. Thumbnails of virtual entries come from the real file they wrap. Direct children
 * of the root show an app count taken from the "children_count" extra. Virtual entries take their
 * third subtitle from the "details" extra, and directories get no second subtitle.
 */
package com.velvatra.superexplorer2.plugins.apps;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.util.ResUtils;

public class AppsBrowser extends FileAggregatorPlugin {
	protected AppsBrowser(Plugin plugin, Identifier id) {
		super(plugin, id);
	}
	
	@Override
	public FileSystem createFileSystem(FileSystemDescriptor accessMethod) {
		// The label doubles as the name of the new file system, so both show the same localized
		// text.
		return new AppsFileSystem(getLabel().toString(), accessMethod);
	}

	@Override
	public CharSequence getLabel() {
		return ResUtils.getString(R.string.applications);
	}

	@Override
	public Drawable getIcon(FileSystemDescriptor accessMethod, Variant variant) {
		return SEResources.get().getDrawable(R.drawable.ic_android_white);
	}

	@Override
	public String getDescription(FileSystemDescriptor accessMethod) {
		// Null means this entry has no description.
		return null;
	}
	
	@Override
	public ListItemDecorator getListItemDecorator() {
		return new ListItemDecorator() {
			@Override
			public void displayThumbnail(ListItemProvider provider, SEFile file) {
				// Virtual entries are unwrapped so that the thumbnail is loaded for the file they
				// point at.
				super.displayThumbnail(provider, file instanceof VirtualFile ? ((VirtualFile)file).getRealFile() : file);
			}
			
			@Override
			protected CharSequence getSubtitle1(SEFile file) {
				// Only entries whose parent is "/" get a pluralized count. For example,
				// children_count 7 yields the x_apps quantity string for 7. A missing extra counts
				// as 0, and the long is narrowed to int.
				return file.getParentId().equals("/") ?
						ResUtils.getQuantity(R.plurals.x_apps, (int)file.getExtra("children_count", 0L)) :
							super.getSubtitle1(file);
			}		
			
			@Override
			protected CharSequence getSubTitle3(SEFile file) {
				// Virtual entries show their stored "details" extra, which may be null, in place
				// of the default third subtitle.
				return file instanceof VirtualFile ?
						file.getExtra("details", null) :
							super.getSubTitle3(file);
			}
			
			@Override
			protected CharSequence getSubTitle2(SEFile file) {
				// Directories suppress the second subtitle, and files keep the default.
				return file.isDirectory() ? null : super.getSubTitle2(file);
			}
			
		};
	}
}
