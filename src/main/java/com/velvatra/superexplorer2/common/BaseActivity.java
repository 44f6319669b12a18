package com.velvatra.superexplorer2.common;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.WindowBackground;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.StatePersister;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.security.SecurityManagerCallback;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of all activities: applies the selected theme and window colours, remembers the activity
 * in the foreground, keeps live objects across recreation (saveState/getState), and offers the
 * lock screen, fatal error dialog, permission requests for worker threads and the files the
 * activity was started with.
 */
public class BaseActivity extends AppCompatActivity implements StatePersister {

	/**
	 * The activity created or resumed last; stays set while it is paused (e.g. behind a
	 * permission dialog) and is cleared when it is destroyed.
	 */
	public static BaseActivity current;

	protected Handler mHandler = new Handler();

	private HashMap<String, Object> mState;
	private final SparseArray<AsyncPermissionCallback> mPermissionCallbacks = new SparseArray<>();
	private View mLockView;
	private boolean mUnlocking;
	private boolean mResumed;

	/**
	 * Answer to requestPermissionsAsync, given on the main thread.
	 */
	public interface AsyncPermissionCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme = getThemeResource();
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		current = this;

		int statusBarColor = getStatusBarColor();
		if (Utils.isLollipop() && statusBarColor != 0) {
			getWindow().setStatusBarColor(statusBarColor);
		}
		setWindowBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		mResumed = true;
		if (mLockView != null) {
			requestUnlock();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (current == this) {
			current = null;
		}
	}

	/**
	 * Theme applied before the content is created; 0 keeps the manifest theme.
	 */
	protected int getThemeResource() {
		return SEResources.getCurrentThemeResourceId();
	}

	/**
	 * Colour of the window background.
	 */
	protected int getBackgroundColor() {
		return SEResources.getBackgroundColor();
	}

	/**
	 * Colour of the status bar; 0 leaves the status bar as the theme has it.
	 */
	protected int getStatusBarColor() {
		return SEResources.getStatusBarColor();
	}

	protected void setWindowBackground() {
		getWindow().setBackgroundDrawable(new WindowBackground(getBackgroundColor(), getStatusBarColor()));
	}

	//
	// State kept across recreation
	//

	/**
	 * The map itself is handed on, so values saved later (up to onDestroy) still reach the new
	 * instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return state();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> state() {
		if (mState == null) {
			mState = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
			if (mState == null) {
				mState = new HashMap<>();
			}
		}
		return mState;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getState(String key) {
		return (T) state().get(key);
	}

	@Override
	public boolean has(String key) {
		return state().containsKey(key);
	}

	@Override
	public void saveState(String key, Object value) {
		state().put(key, value);
	}

	/**
	 * Starts this activity again with its intent, fading between the old and new instance.
	 */
	public void recreateSmoothly() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	//
	// Fatal errors
	//

	public void showFatalError(int messageRes) {
		showFatalError(getString(messageRes));
	}

	/**
	 * Shows the message; the activity finishes when the dialog is closed.
	 */
	public void showFatalError(String message) {
		SEDialog dialog = Dialogs.showAlertDialog(this, R.string.error, message, new Dialogs.DialogDismissListener() {
			@Override
			public void dialogDismiss(SEDialog dialog, int buttonId, String input) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
	}

	//
	// Lock screen
	//

	/**
	 * With true, covers the activity until the master password is confirmed (asked when the
	 * activity is in the foreground); with false, removes the cover.
	 */
	public void showLockScreen(boolean lock) {
		if (lock) {
			if (mLockView == null) {
				mLockView = createLockView();
				((ViewGroup) getWindow().getDecorView()).addView(mLockView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			if (mResumed) {
				requestUnlock();
			}
		} else if (mLockView != null) {
			((ViewGroup) getWindow().getDecorView()).removeView(mLockView);
			mLockView = null;
		}
	}

	private View createLockView() {
		FrameLayout cover = new FrameLayout(this);
		cover.setBackgroundColor(getBackgroundColor());
		cover.setClickable(true);
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUnlock();
			}
		});
		ImageView icon = new ImageView(this);
		icon.setImageResource(SEResources.isCurrentThemeLight(this) ? R.drawable.ic_lock_grey : R.drawable.ic_lock_white);
		cover.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return cover;
	}

	/**
	 * The security manager asks for the master password when its key is not in memory; without a
	 * master password it answers at once.
	 */
	private void requestUnlock() {
		if (mUnlocking) {
			return;
		}
		mUnlocking = true;
		SolidSecurityManager.getInstance().decrypt(this, new SecurityManagerCallback() {
			@Override
			public void onFinish(String... data) {
				mUnlocking = false;
				showLockScreen(false);
			}

			@Override
			public void onCancel() {
				// stays locked; touching the cover asks again
				mUnlocking = false;
			}

			@Override
			public void onError(String message) {
				mUnlocking = false;
				SEApp.toast(message);
			}
		});
	}

	//
	// Runtime permissions
	//

	/**
	 * Asks for the permissions from any thread; the callback gets the answer on the main thread.
	 */
	public void requestPermissionsAsync(final AsyncPermissionCallback callback, final int requestCode, final String[] permissions) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPermissionCallbacks.put(requestCode, callback);
				ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AsyncPermissionCallback callback = mPermissionCallbacks.get(requestCode);
		if (callback != null) {
			mPermissionCallbacks.remove(requestCode);
			callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//
	// Files passed in the launching intent
	//

	/**
	 * Resolves the files of the launching intent on a worker thread: the "file1" extra given by
	 * the app itself, else the intent data, else the ClipData items, else EXTRA_STREAM.
	 */
	public void requestFileFromIntent(final AsyncResultReceiver<List<SEFile>> receiver) {
		final Intent intent = getIntent();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					receiver.sendSuccess(getFilesFromIntent(intent));
				} catch (Exception e) {
					receiver.sendFail(e);
				}
			}
		});
	}

	static List<SEFile> getFilesFromIntent(Intent intent) throws SEException {
		List<SEFile> files = new ArrayList<>();
		String mime = intent.getType();

		SEFile file = intent.getParcelableExtra("file1");
		if (file != null) {
			files.add(file);
			return files;
		}

		if (intent.getData() != null) {
			files.add(Utils.getFileFromUri(intent.getData(), mime));
			return files;
		}

		ClipData clip = intent.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null) {
					files.add(Utils.getFileFromUri(uri, mime));
				}
			}
		}

		if (files.isEmpty()) {
			if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uris != null) {
					for (Uri uri : uris) {
						files.add(Utils.getFileFromUri(uri, mime));
					}
				}
			} else {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					files.add(Utils.getFileFromUri(uri, mime));
				}
			}
		}
		return files;
	}
}
