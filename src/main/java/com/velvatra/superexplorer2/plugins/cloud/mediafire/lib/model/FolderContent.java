package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

import java.util.Collection;

/**
 * One chunk of a folder listing.
 */
public class FolderContent {

	private int chunk_size;
	private int chunk_number;
	private String content_type;
	/**
	 * The collections are null until populated. The getters return the stored references, not
	 * copies.
	 */
	private Collection<File> files;
	private Collection<Folder> folders;

	public FolderContent() {
	}

	/**
	 * @return the chunkSize
	 */
	public int getChunkSize() {
		return chunk_size;
	}

	/**
	 * @return the chunkNumber
	 */
	public int getChunkNumber() {
		return chunk_number;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return content_type;
	}

	/**
	 * @return the files
	 */
	public Collection<File> getFiles() {
		return files;
	}

	/**
	 * @return the folders
	 */
	public Collection<Folder> getFolders() {
		return folders;
	}
}
