/*
 * A retained fragment without UI that collects the files named by the launching intent and opens
 * the file system the intent's descriptor points to, then hands both to an EventListener. Opening
 * either reuses an instance from FileSystemCache or creates one through ExplorerFactory and runs a
 * FileSystemOpener on a new thread. Completion is posted to the app handler. There the result is
 * dispatched, or, if the fragment was already destroyed, the opened file system is closed. Because
 * the instance is retained and found by tag, a recreated activity attaches to the same open.
 */
package com.velvatra.superexplorer2.filesystem;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.CancelRunnable;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.panel.explorer.ExplorerFactory;
import com.velvatra.superexplorer2.util.SELog;

import java.util.List;

public class FileSystemOpenHelper extends Fragment {
	List<SEFile> mFiles;
	Handler mHandler;
	private boolean mCloseFileSystem = true;
	private boolean mDestroyed;
	/**
	 * Set on a cache hit. getFileSystem prefers it, and this fragment never closes it.
	 */
	private FileSystem mCachedFileSystem;
	public interface EventListener {
		void onReady(List<SEFile> files, FileSystem fileSystem);
		void onError(Exception e);
	}
	EventListener mEventListener;
	FileSystemOpener mFileSystemOpener;
	/**
	 * On a cache hit this is called directly from openFileSystem. Either way the work is posted to
	 * the handler, so the listener is called there.
	 */
	CancelRunnable.StateListener mOpenListener = new CancelRunnable.StateListener() {
		@Override
		public void onFinish() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) {
						if(mCloseFileSystem && mFileSystemOpener != null && mFileSystemOpener.hasResult()) {
							try {
								mFileSystemOpener.getFileSystem().close();
							} catch (Exception e) {
								SELog.w(e);
							}
						}
						return;
					}
					dispatchEvent();
				}
			});
		}
	};
	
	/**
	 * Reusing the fragment found under the tag lets a new activity's listener replace the old one.
	 * If opening already finished, the result is delivered at once instead of waiting for
	 * onFinish.
	 */
	public static FileSystemOpenHelper forActivity(Activity a, EventListener l) {
		FileSystemOpenHelper f = 
			(FileSystemOpenHelper) a.getFragmentManager().findFragmentByTag(
				"fileSystemOpenHelper");
		
		if(f == null) {
			f = new FileSystemOpenHelper();
			a.getFragmentManager().beginTransaction().add(f, 
					"fileSystemOpenHelper").commit();
		}
		
		f.setEventListener(l);

		if(f.isReady())
			f.dispatchEvent();
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is not recreated with the activity, so the intent is read and the
		// open is started only once.
		setRetainInstance(true);
		mHandler = SEApp.handler();
		FileSystemDescriptor descriptor =
				(FileSystemDescriptor) getActivity().getIntent().getParcelableExtra(
						"fsdescriptor");
		if(descriptor == null)
			descriptor = LocalStorage.LOCAL_DESCRIPTOR;
		final FileSystemDescriptor theDamnFinalVariableDescriptor = descriptor;

		((BaseActivity) getActivity()).requestFileFromIntent(new AsyncResultReceiver<List<SEFile>>() {
			@Override
			public void onResultReceived(AsyncResult<List<SEFile>> result) {
				try {
					// Failures from result.getResult() or openFileSystem reach onError only if a
					// listener is already set.
					mFiles = result.getResult();
					openFileSystem(theDamnFinalVariableDescriptor);
				} catch(Exception e) {
					if(mEventListener != null)
						mEventListener.onError(e);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Only the opener's file system is closed. Nulling the opener makes isReady false unless a
		// cached system was used.
		if(mCloseFileSystem) {
			if(mFileSystemOpener != null && mFileSystemOpener.hasResult()) {
				try {
					mFileSystemOpener.getFileSystem().close();
				} catch (Exception e) {
					SELog.w(e);
				} 
				mFileSystemOpener = null;
			}
		}
	}
	
	public void setCloseFileSystem(boolean b) {
		mCloseFileSystem = b;
	}
	
	void openFileSystem(final FileSystemDescriptor descriptor) {
		FileSystem system = FileSystemCache.getInstance().get(descriptor);
		if(system == null) {
			new ExplorerFactory().createFileSystem(descriptor, new AsyncReturn<FileSystem>() {
				@Override
				public void onReturn(FileSystem result) {
					mFileSystemOpener = new FileSystemOpener(result, descriptor);
					mFileSystemOpener.setStateListener(mOpenListener);
					new Thread(mFileSystemOpener).start();
				}
			});
		} else {
			mCachedFileSystem = system;
			mOpenListener.onFinish();
		}
	}
	
	boolean isReady() {
		return (mFileSystemOpener != null && mFileSystemOpener.hasResult())
				|| (mCachedFileSystem != null);
	}
	
	void setEventListener(EventListener l) {
		mEventListener = l;
	}

	void dispatchEvent() {
		if(mEventListener != null) {
			// Both an SEException from getFileSystem and exceptions thrown by onReady itself end
			// up in onError.
			try {
				mEventListener.onReady(mFiles, getFileSystem());
			} catch (Exception e) {
				mEventListener.onError(e);
			}
		}
	}
	
	FileSystem getFileSystem() throws Exception {
		if(mCachedFileSystem != null)
			return mCachedFileSystem;
		else if (mFileSystemOpener != null) {
			return mFileSystemOpener.getResult().getResult();
		} else
			throw new SEException(":(");
	}
}
