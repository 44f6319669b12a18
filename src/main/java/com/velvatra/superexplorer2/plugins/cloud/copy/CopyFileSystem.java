/*
 * Adapts a remote storage API to the app's FileSystem contract: opening builds a CopyAPI client
 * from the descriptor's credentials and two network roots, and every later operation goes through
 * that client. Listing, upload, mkdir and move results are turned into SEFile objects by fill.
 * HttpException is either wrapped into SEException or, for writes and moves, passed to
 * HttpException.checkForConflict, whose boolean becomes the result. openFileSystemImpl must run
 * before any other call, as mApi, mRoot and mInbox are only set there.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.CopyAPI;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.Entry;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.User;
import com.velvatra.superexplorer2.util.ResUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CopyFileSystem extends FileSystem {

	/**
	 * Null until openFileSystemImpl runs; every remote call goes through this client.
	 */
	CopyAPI mApi;

	SEFile mRoot;
	SEFile mInbox;

	public CopyFileSystem(FileSystemDescriptor desc) {
		super(desc);
	}

	@Override
	protected SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
		FileSystemDescriptor fd = getDescriptor();
		// The descriptor's password and extra field are the two credentials the client needs.
		mApi = new CopyAPI(fd.getPassword(), fd.getExtra());

		// getRoots returns these two roots in this order, the user's own files first and shared
		// files second.
		mRoot = SEFile.root(SEFile.LocationType.NETWORK).setId("/copy").setDisplayName(ResUtils.getString(R.string.my_files));
		mInbox = SEFile.root(SEFile.LocationType.NETWORK).setId("/inbox").setDisplayName(ResUtils.getString(R.string.files_shared_with_me));

		return mRoot;
	}

	@Override
	protected void closeImpl() {

	}

	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot, mInbox);
	}

	@Override
	protected List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException {
		try {
			final List<SEFile> files = new ArrayList<SEFile>();

			// One call fetches the folder entry with its children; a folder with no children gives
			// an empty list rather than null.
			Entry mroot = mApi.listContent(file.getIdentity());

			// Each child records the listed folder's identity as its parent id.
			String parent = file.getIdentity();
			if (mroot.hasChildren()) {
				for (Entry child : mroot.getChildren()) {
					SEFile cf = new SEFile().setParentId(parent);
					fill(cf, child);
					// The filter runs after fill so it sees name, size and type; a null filter
					// keeps every child.
					if (filter != null && !filter.accept(cf)) {
						continue;
					}

					files.add(cf);
				}
			}

			return files;
		} catch (HttpException ex) {
			throw ExceptionUtils.wrap(ex);
		}
	}

	void fill(SEFile file, Entry e) {
		// The server time is in seconds and SEFile wants milliseconds, so 1500 becomes 1500000;
		// any non-directory entry becomes a FILE.
		file.setId(e.getId())
			.setPath(e.getPath())
			.setName(e.getName())
			.setSize(e.getSize())
			.setTimestamp(e.getLastSynced() * 1000L)
			.setLocationType(SEFile.LocationType.NETWORK)
			.setType(e.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE);
	}

	@Override
	protected InputStream readImpl(SEFile file, long offset) throws SEException {
		try {
			// The offset goes to the server so a read can resume mid-file, which matches
			// isStreamSkippingSupported returning true.
			return mApi.downloadFile(file.getPath(), offset);
		} catch (HttpException ex) {
			throw ExceptionUtils.wrap(ex);
		}
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		try {
			return mApi.downloadThumbnail(file.getPath());
		} catch (HttpException ex) {
			throw ExceptionUtils.wrap(ex);
		}
	}

	@Override
	protected boolean writeImpl(SEInputStream source, SEFile destination, boolean suppressConflict) throws SEException {
		try {
			// The upload's returned entry replaces the destination's attributes, giving it the
			// server's id, size and time.
			Entry uploaded = mApi.upload(source, destination.getPath());
			fill(destination, uploaded);
			return true;
		} catch (HttpException ex) {
			return HttpException.checkForConflict(ex);
		}
	}

	@Override
	protected boolean mkdirImpl(SEFile folder) throws SEException {
		try {
			Entry e = mApi.mkdir(folder.getPath());
			fill(folder, e);
			return true;
		} catch (HttpException ex) {
			return HttpException.checkForConflict(ex);
		}
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		// An empty file is created by uploading an empty stream, so it shares the upload's
		// conflict handling.
		return writeImpl(SEInputStream.emptyStream(), file, false);
	}

	@Override
	protected boolean copyImpl(SEFile source, SEFile destination, boolean suppressConflict) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean moveImpl(SEFile source, SEFile destination, boolean suppressConflict) throws SEException {
		try {
			mApi.move(source.getPath(), destination.getPath());
			// The move result is not used; the destination copies the source's attributes and
			// takes its own new path as its id.
			String newId = destination.getPath();
			// The destination keeps the source's size, type and time, with the id overwritten by
			// the path.
			destination.copyAttributesFrom(source)
				.setId(newId);
			return true;
		} catch (HttpException ex) {
			return HttpException.checkForConflict(ex);
		}
	}

	@Override
	protected boolean renameImpl(SEFile source, SEFile destination) throws SEException {
		try {
			// Only the new name is sent; the server keeps the file in the same folder.
			mApi.rename(source.getPath(), destination.getName());
			String newId = destination.getPath();
			destination.copyAttributesFrom(source)
				.setId(newId);
			return true;
		} catch (HttpException ex) {
			return HttpException.checkForConflict(ex);
		}
	}

	@Override
	public ResultsChunk search(Criteria query, ResultsChunk previousPage) throws SEException {
		return null;
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		try {
			// A failed delete is wrapped and thrown rather than reported by a return value.
			mApi.delete(file.getPath());
		} catch (HttpException ex) {
			throw ExceptionUtils.wrap(ex);
		}
	}

	@Override
	protected SEFile getFileInstanceImpl(String path, SEFile context) throws SEException {
		return new SEFile().setPathAndName(path);
	}

	@Override
	public boolean owns(SEFile file) {
		return false;
	}

	@Override
	public SEFile.LocationType getLocationType() {
		return SEFile.LocationType.NETWORK;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {

	}

	@Override
	public void onIterrupt() {

	}

	@Override
	public boolean isCacheEnabled() {
		return true;
	}

	@Override
	protected Quota getQuotaImpl(String path) throws SEException {
		try {
			User status = mApi.getUser();
			// Both numbers come from one user lookup, so total and used space are read together.
			return new Quota(status.getStorage().getQuota(), status.getStorage().getUsed());
		} catch (HttpException ex) {
			throw ExceptionUtils.wrap(ex);
		}
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		return null;
	}

	@Override
	public boolean isStreamSkippingSupported() {
		return true;
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		// Features 1 and 5 are reported as unsupported; every other feature number returns true.
		switch (feature) {
			case 1:
			case 5:
				return false;
			default:
				return true;
		}
	}
}
