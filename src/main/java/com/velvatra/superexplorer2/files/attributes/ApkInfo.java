/*
 * Reads an APK file's manifest data through the platform PackageManager and, when a package with
 * the same name is already installed, that installed copy's data too, so callers can compare the
 * two. setDataSource must run first, since every getter reads archiveInfo. The installed-only
 * getters (installed version, data directory, UID, install and update times) also read
 * installedInfo, so they need isInstalled or isOtherVersionInstalled to be true. Component and
 * permission getters return empty lists rather than null when the archive declares none.
 */
package com.velvatra.superexplorer2.files.attributes;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApkInfo {

	private PackageInfo archiveInfo;
	/**
	 * Found by looking up the archive's package name among installed packages; on a fresh instance
	 * it stays null when no such package is installed.
	 */
	private PackageInfo installedInfo;
	private PackageManager packageManager;
	
	public ApkInfo() {
		packageManager = SEApp.get().getPackageManager();
	}
	
	public void setDataSource(String path) throws NameNotFoundException {
		archiveInfo = packageManager.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES
						| PackageManager.GET_SERVICES
						| PackageManager.GET_PROVIDERS
						| PackageManager.GET_RECEIVERS
						| PackageManager.GET_GIDS
						| PackageManager.GET_PERMISSIONS
						| PackageManager.GET_SIGNATURES);
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that
		// case is reported as NameNotFoundException carrying the path.
		if (archiveInfo == null) {
			throw new NameNotFoundException(path);
		}

		// A package that is not installed is not an error here: the exception is swallowed and
		// installedInfo keeps its previous value.
		try {
			installedInfo = packageManager.getPackageInfo(
					archiveInfo.packageName,
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SERVICES
							| PackageManager.GET_PROVIDERS
							| PackageManager.GET_RECEIVERS
							| PackageManager.GET_GIDS
							| PackageManager.GET_PERMISSIONS
							| PackageManager.GET_SIGNATURES);
		} catch (NameNotFoundException e) {
		}

		ApplicationInfo appInfo = archiveInfo.applicationInfo;
		// An archive that is not installed has no source directory, so both fields point at the
		// file itself, letting loadIcon and loadLabel read resources from the APK.
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		appInfo.loadIcon(packageManager);
		appInfo.loadLabel(packageManager);
		appInfo.loadDescription(packageManager);
	}

	public boolean isInstalled() {
		return installedInfo != null
				&& installedInfo.versionCode == archiveInfo.versionCode;
	}

	public boolean isOtherVersionInstalled() {
		return installedInfo != null
				&& installedInfo.versionCode != archiveInfo.versionCode;
	}

	/**
	 * With nothing installed, or the same versionCode installed, this returns true without
	 * comparing anything. When another version is installed, the first signature on each side must
	 * exist and match byte for byte, and a missing or empty signature array on either side gives
	 * false.
	 */
	public boolean isSignatureValid() {
		if (isOtherVersionInstalled()) {
			if (installedInfo.signatures != null &&
					installedInfo.signatures.length != 0 &&
					archiveInfo.signatures != null &&
					archiveInfo.signatures.length != 0) {

				return installedInfo.signatures[0] != null &&
						archiveInfo.signatures[0] != null &&
						Arrays.equals(installedInfo.signatures[0].toByteArray(), archiveInfo.signatures[0].toByteArray());
			}
			return false;
		}
		return true;
	}
	
	public String getAppName() {
		return archiveInfo.applicationInfo.loadLabel(packageManager).toString();
	}
	
	public String getVersionName() {
		return archiveInfo.versionName;
	}

	public String getInstalledVersionName() {
		return installedInfo.versionName;
	}

	public int getVersionCode() {
		return archiveInfo.versionCode;
	}

	public int getInstalledVersionCode() {
		return installedInfo.versionCode;
	}

	public Drawable getIcon() {
		return archiveInfo.applicationInfo
				.loadIcon(packageManager);
	}

	public String getPackageName() {
		return archiveInfo.packageName;
	}

	public String getSDK() {
		return Utils.getSDKName(archiveInfo.applicationInfo
				.targetSdkVersion);
	}

	public String getDataDirectory() {
		return installedInfo.applicationInfo.dataDir;
	}
	
	public int getUID() {
		return installedInfo.applicationInfo.uid;
	}
	
	public String getInstallTime() {
		return Utils.formatDateTime(installedInfo.firstInstallTime);
	}
	
	public String getUpdateTime() {
		// A lastUpdateTime below the fixed threshold is shown as the "never" string instead of a
		// formatted date.
		return installedInfo.lastUpdateTime < 1000000000000L ? ResUtils.getString(R.string.never) : Utils.formatDateTime(installedInfo.lastUpdateTime); 
	}
	
	/**
	 * Only the first signature is hashed, and null is returned when the archive carried no
	 * signatures.
	 */
	public String getSignature() {
		if (archiveInfo.signatures != null && archiveInfo.signatures.length > 0) {
			return Utils.md5String(archiveInfo.signatures[0].toByteArray());
		} else {
			return null;
		}
	}

	public List<String> getActivities() {
		List<String> activities = new ArrayList<String>();
		if (archiveInfo.activities != null) {
			for (ActivityInfo info : archiveInfo.activities) {
				activities.add(info.name);
			}
		}
		return activities;
	}

	public List<String> getServices() {
		List<String> services = new ArrayList<String>();
		if (archiveInfo.services != null) {
			for (ServiceInfo info : archiveInfo.services) {
				services.add(info.name);
			}
		}
		return services;
	}

	public List<String> getProviders() {
		List<String> providers = new ArrayList<String>();
		if (archiveInfo.providers != null) {
			for (ProviderInfo info : archiveInfo.providers) {
				providers.add(info.name);
			}
		}
		return providers;
	}

	public List<String> getReceivers() {
		List<String> receivers = new ArrayList<String>();
		if (archiveInfo.receivers != null) {
			for (ActivityInfo info : archiveInfo.receivers) {
				receivers.add(info.name);
			}
		}
		return receivers;
	}

	public List<String> getPermissions() {
		// Arrays.asList gives a fixed-size view over the archive's array, so unlike the empty
		// fallback this list cannot grow or shrink.
		return archiveInfo.requestedPermissions != null ? Arrays
				.asList(archiveInfo.requestedPermissions)
				: new ArrayList<String>();
	}
}
