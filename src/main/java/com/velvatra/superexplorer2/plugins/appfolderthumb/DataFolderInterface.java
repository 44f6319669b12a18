/*
 * Provides thumbnails for app data folders. The constructor builds a matcher for per-app folders
 * under /data/data, Android/data and Android/obb. The creator then treats the folder's own name as
 * the package whose icon is shown.
 */
package com.velvatra.superexplorer2.plugins.appfolderthumb;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.ThumbnailPlugin;
import com.velvatra.superexplorer2.files.DirectoryMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DataFolderInterface extends ThumbnailPlugin {
	
	private DirectoryMatcher mMatcher;
	
	public DataFolderInterface(Plugin plugin, Identifier id) {
		super(plugin, id);
		
		// Each alternative allows exactly one segment without a slash after its prefix. For
		// example, /data/data/com.example.app and /storage/emulated/0/Android/obb/com.example.app
		// both fit, while a subfolder such as .../com.example.app/files does not.
		mMatcher = new DirectoryMatcher(Pattern.compile("/data/data/[^\\/]+|.+/Android/data/[^\\/]+|.+/Android/obb/[^\\/]+"));
	}
	
	@Override
	public ThumbnailCreator getThumbnailCreator() {
		return new AppFolderThumbnailCreator() {
			@Override
			protected List<String> getPackageNames(SEFile file) {
				// Such folders are named after their package, so the folder name is the only
				// candidate.
				return Arrays.asList(file.getName());
			}
		};
	}
	
	@Override
	public ObjectMatcher<SEFile> getMatcher() {
		return mMatcher;
	}
}
