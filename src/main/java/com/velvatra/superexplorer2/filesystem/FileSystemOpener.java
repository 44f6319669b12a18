/*
 * Runnable that opens a FileSystem and keeps the outcome as an AsyncResult: either the file system
 * itself or the SEException raised while opening it. A file system that is already open gets its
 * result in the constructor, so hasResult is true even before the runnable is started.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.CancelRunnable;

public class FileSystemOpener extends CancelRunnable {
	AsyncResult<FileSystem> mResult;
	private FileSystem mFileSystem;
    private FileSystemDescriptor mDescriptor;

	public AsyncResult<FileSystem> getResult() {
		return mResult;
	}
	
	public FileSystem getFileSystem() throws Exception {
		return mResult.getResult();
	}
	
	public boolean hasResult() {
		return mResult != null;
	}
	
	public FileSystemOpener(final FileSystem fileSystem, final FileSystemDescriptor descriptor) {
		mFileSystem = fileSystem;
        mDescriptor = descriptor;
		if(fileSystem.isOpen())
			mResult = new AsyncResult<FileSystem>(fileSystem);
	}
	
	@Override
	public void runBitchRun() {
		try {
			mFileSystem.openFileSystem(new CommonOpenCallback(mDescriptor));
			mResult = new AsyncResult<FileSystem>(mFileSystem);
		} catch(SEException e) {
			mResult = new AsyncResult<FileSystem>(e);
		}
	}
}
