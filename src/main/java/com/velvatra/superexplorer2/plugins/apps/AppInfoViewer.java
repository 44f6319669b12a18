/*
 * Shows package details for an APK opened in this activity and offers to install, launch or browse
 * it. onCreate wires the buttons and waits for FileSystemOpenHelper to deliver the file. On a
 * fresh start, loadAppInfo parses the file on a background thread and then calls fillInformation.
 * After a state restore, the saved ApkInfo is displayed directly. mApkInfo is shared by the menu
 * and button handlers, which stay inert or fall back to defaults until it is set.
 */
package com.velvatra.superexplorer2.plugins.apps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.GridLayoutManager;
import com.velvatra.superexplorer2.common.gui.GridLayoutManager.RowStyle;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.files.attributes.ApkInfo;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.List;

public class AppInfoViewer extends BaseActivity implements View.OnClickListener {
	
	private GridLayoutManager mGridLayoutManager;
	
	/**
	 * Null until parsing succeeds or state is restored. It is saved and restored under the key
	 * "apkinfo".
	 */
	ApkInfo mApkInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info_viewer);
		
		mGridLayoutManager = new GridLayoutManager((GridLayout)findViewById(R.id.grid));
		
		findViewById(R.id.button_install).setOnClickListener(this);
		findViewById(R.id.button_browse).setOnClickListener(this);
		
		mApkInfo = (ApkInfo)getState("apkinfo");
		
		FileSystemOpenHelper.forActivity(this, new FileSystemOpenHelper.EventListener() {
			@Override
			public void onReady(List<SEFile> files, FileSystem fileSystem) {
				// A restored ApkInfo skips reparsing. Otherwise the first delivered file is
				// parsed, and an empty list throws inside the try and ends in the fatal error.
				if (mApkInfo == null) {
					try {
						SEFile file = files.get(0);
						// A virtual entry is unwrapped so that the underlying file is parsed.
						if (file instanceof VirtualFile) {
							file = ((VirtualFile)file).getRealFile();
						}
						
						loadAppInfo(file, fileSystem);
					} catch (Exception e) {
						showFatalError(R.string.unable_to_parse_the_package);
					}
				} else {
					fillInformation(mApkInfo);
				}
			}
			
			@Override
			public void onError(Exception e) {
				showFatalError(R.string.unable_to_parse_the_package);
			}
		});
	}
	
	/**
	 * Parsing needs a local path, so a non-local file is first downloaded synchronously on the
	 * worker thread. Any failure turns the result into null, which onPostExecute shows as a fatal
	 * error on the UI thread.
	 */
	void loadAppInfo(final SEFile file, final FileSystem fileSystem) {
		new AsyncTask<Void, Void, ApkInfo>() {
			@Override
			protected ApkInfo doInBackground(Void... params) {
				ApkInfo apkInfo = new ApkInfo();
				
				try {
					LocalFile localFile;
					if (file instanceof LocalFile) {
						localFile = (LocalFile)file;
					} else {
						localFile = TempManager.getInstance().downloadSync(file, fileSystem);
					}
					
					apkInfo.setDataSource(localFile.getPath());
				} catch (Exception e) {
					SELog.w(e);
					apkInfo = null;
				}
				
				return apkInfo;
			}
			
			@Override
			protected void onPostExecute(ApkInfo result) {
				if (result != null) {
					fillInformation(result);
				} else {
					showFatalError(R.string.unable_to_parse_the_package);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Pairs with getState("apkinfo") in onCreate so that a recreated activity can skip
		// parsing.
		saveState("apkinfo", mApkInfo);
	}
	
	void fillInformation(ApkInfo apkInfo) {
		// Stored first so the menu and buttons can act on the package once the view is filled.
		mApkInfo = apkInfo;
		
		((ImageView)findViewById(R.id.image)).setImageDrawable(apkInfo.getIcon());
		
		((TextView)findViewById(R.id.title)).setText(apkInfo.getAppName());
		((TextView)findViewById(R.id.subtitle1)).setText(String.format("%s %s", getString(R.string.version), apkInfo.getVersionName()));
		
		// This section appears only when another version is already installed on the device.
		if (apkInfo.isOtherVersionInstalled()) {
			mGridLayoutManager.addHeader(getString(R.string.installed_app_information));
			
			mGridLayoutManager.addRow(getString(R.string.version), String.valueOf(apkInfo.getInstalledVersionName()));
			mGridLayoutManager.addRow(getString(R.string.version_code), String.valueOf(apkInfo.getInstalledVersionCode()));
		}
		
		mGridLayoutManager.addHeader(getString(R.string.basic_information));
		mGridLayoutManager.addRow(getString(R.string.package_name), apkInfo.getPackageName());
		mGridLayoutManager.addRow(getString(R.string.version_code), String.valueOf(apkInfo.getVersionCode()));
		mGridLayoutManager.addRow(getString(R.string.target_sdk), apkInfo.getSDK());
		mGridLayoutManager.addRow(getString(R.string.signature), apkInfo.getSignature());
		
		// A signature mismatch adds an extra row drawn in the warning color.
		if (!apkInfo.isSignatureValid()) {
			RowStyle style = new RowStyle(SEResources.get().getColor(R.color.color_warning));
			mGridLayoutManager.addRow(style, getString(R.string.warning), getString(R.string.app_signature_is_different));
		}
		
		// Install-specific rows such as the data directory and UID exist only for an installed
		// package.
		if (apkInfo.isInstalled()) {
			mGridLayoutManager.addRow(getString(R.string.data_dir), apkInfo.getDataDirectory());
			mGridLayoutManager.addRow(getString(R.string.installed_date), apkInfo.getInstallTime());
			mGridLayoutManager.addRow(getString(R.string.updated_date), apkInfo.getUpdateTime());
			mGridLayoutManager.addRow("UID", String.valueOf(apkInfo.getUID()));
		}
		
		mGridLayoutManager.addHeader(getString(R.string.permissions));
		
		List<String> permissions = apkInfo.getPermissions();
		// An empty permission list shows one explanatory row instead of an empty section.
		if (permissions.isEmpty()) {
			mGridLayoutManager.addRow(getString(R.string.app_doesnt_require_permissions));
		} else {
			RowStyle style = new RowStyle(12.0f);
			
			for (String permission : permissions) {
				mGridLayoutManager.addRow(style, permission);
			}
		}
		
		fillList(apkInfo.getActivities(), getString(R.string.activities));
		fillList(apkInfo.getServices(), getString(R.string.services));
		fillList(apkInfo.getProviders(), getString(R.string.providers));
		fillList(apkInfo.getReceivers(), getString(R.string.receivers));
		
		// The progress indicator is hidden only after every row has been added.
		findViewById(R.id.progress).setVisibility(View.GONE);
		
		// For an installed package, the install button becomes Launch, or is hidden when the
		// package has no launch intent.
		if (apkInfo.isInstalled()) {
			if (getPackageManager().getLaunchIntentForPackage(mApkInfo.getPackageName()) == null) {
				findViewById(R.id.button_install).setVisibility(View.GONE);
			} else {
				((TextView)findViewById(R.id.button_install)).setText(R.string.launch);
			}
		}
	}
	
	/**
	 * Empty lists add neither a header nor rows. A longer list is cut to MAX_COUNT rows: a list of
	 * 120 receivers shows only its first 50.
	 */
	private void fillList(List<String> list, String headerTitle) {
		RowStyle style = new RowStyle(12.0f);
		
		if (!list.isEmpty()) {
			mGridLayoutManager.addHeader(headerTitle);
			
			final int MAX_COUNT = 50;
			
			int count = Math.min(list.size(), MAX_COUNT);
			for (int i = 0; i < count; ++i) {
				mGridLayoutManager.addRow(style, list.get(i));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_app_info_viewer, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before package info is available, every item returns false and no action runs.
		if (mApkInfo != null) {
			switch (item.getItemId()) {
			case R.id.action_copy_sig:
				// After copying, control leaves the switch and the result comes from the
				// superclass handler.
				Utils.copyToSystemClipboard(getString(R.string.signature),
						mApkInfo.getSignature());
				break;
			case R.id.action_info:
				try {
					// Opens the system app-details screen for this package. A failure is logged
					// and shown as a toast.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", mApkInfo.getPackageName(), null));
					startActivity(intent);
				} catch (Exception e) {
					SELog.w(e);
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				return true;
				
			case R.id.action_play_store:
				try {
					// Opens the store page through a market: URI. A toast is shown when no
					// activity handles it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mApkInfo.getPackageName())));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				return true;
			}
			
			return super.onOptionsItemSelected(item);
		}
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_install:
			try {
				// An installed package is launched. Otherwise the activity's own data is sent to
				// whichever handler accepts the APK MIME type.
				if (mApkInfo != null && mApkInfo.isInstalled()) {
					startActivity(getPackageManager().getLaunchIntentForPackage(mApkInfo.getPackageName()));
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(getIntent().getData(), "application/vnd.android.package-archive"));
				}
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.button_browse:
			// Reopens the same data as a zip archive, forced into the SolidExplorer activity so
			// that the package contents can be browsed.
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(getIntent().getData(), "application/zip").setClassName(this, SolidExplorer.class.getName()));
			break;
		}
	}
}
