package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.filesystem.FileMap;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;

import java.util.List;

/**
 * Directory tree of an archive. Entry identities are the 7-Zip item indexes; folders that exist
 * only through the paths of their children are identified by their path, as the root is.
 */
public class ArchiveFileMap extends FileMap {

	/**
	 * True when at least one entry is encrypted.
	 */
	public boolean isEncrypted;

	public ArchiveFileMap() {
		super();
	}

	@Override
	protected SEFile onCreateDirectory(String path) {
		return SEFile.fromPath(path)
				.setId(path)
				.setType(Type.DIRECTORY)
				.setLocationType(LocationType.ARCHIVE)
				.blockThumbnails(true);
	}

	/**
	 * Returns some file entry (not a folder) of the archive, or null when it holds none.
	 */
	public SEFile getRandomFile() {
		for (List<SEFile> entries : mMap.values()) {
			for (SEFile file : entries) {
				if (file.isFile() && file.getIdentity() != null) {
					return file;
				}
			}
		}
		return null;
	}
}
