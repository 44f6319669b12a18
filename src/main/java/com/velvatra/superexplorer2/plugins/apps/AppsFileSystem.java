/*
 * Presents the installed packages as a read-only virtual file system. buildTree asks the
 * PackageManager for the packages, sorts each into the user or system folder, and fills two new
 * maps: path to file, and folder path to its children. It then assigns both maps to the volatile
 * fields. Opening the file system and listing the root both rebuild the tree. getFileInstanceImpl
 * builds it only while the path map is empty, and closeImpl empties both maps. Reads resolve an
 * app entry to its APK and stream it from disk, and every writing operation throws notAllowed.
 */
package com.velvatra.superexplorer2.plugins.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.ResUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only virtual tree of the installed applications: the root holds a folder of user apps and
 * one of system apps, each holding one ".apk" entry per package whose real file is the package's
 * APK. Identities are the virtual paths. The tree is rebuilt whenever the root is listed.
 */
public class AppsFileSystem extends FileSystem {

	/**
	 * The root and its two folders are created once and reused by every rebuild, which only
	 * updates the folders' children-count extra.
	 */
	private final SEFile mRoot;
	private final SEFile mUserApps;
	private final SEFile mSystemApps;

	/**
	 * Path => file, and folder path => its apps. Replaced as a whole on every rebuild.
	 */
	private volatile Map<String, SEFile> mFiles = new HashMap<>();
	private volatile Map<String, List<SEFile>> mContents = new HashMap<>();

	public AppsFileSystem(String label, FileSystemDescriptor descriptor) {
		super(descriptor);

		// The root's name is the label passed in, and getName returns it.
		mRoot = new SEFile();
		mRoot.setId("/")
				.setPath("/")
				.setName(label)
				.setLocationType(SEFile.LocationType.VIRTUAL)
				.setType(SEFile.Type.DIRECTORY);
		mUserApps = createFolder(ResUtils.getString(R.string.user_apps));
		mSystemApps = createFolder(ResUtils.getString(R.string.system_apps));
	}

	/**
	 * mRoot must already be set because the folder takes the root's identity as its parent; the
	 * constructor creates the root first for this reason.
	 */
	private SEFile createFolder(String name) {
		SEFile dir = SEFile.fromPath("/" + name)
				.setType(SEFile.Type.DIRECTORY)
				.setLocationType(SEFile.LocationType.VIRTUAL);
		dir.setId(dir.getPath()).setParentId(mRoot.getIdentity());
		return dir;
	}

	@Override
	public String getName() {
		return mRoot.getName();
	}

	/**
	 * Reads the installed packages into a new tree. Runs on the caller's (background) thread.
	 */
	private synchronized void buildTree() {
		PackageManager pm = SEApp.get().getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		// The maps are filled here and only assigned to the fields at the end, so list and read
		// calls keep using the previous maps while a rebuild runs.
		Map<String, SEFile> files = new HashMap<>();
		Map<String, List<SEFile>> contents = new HashMap<>();
		List<SEFile> userApps = new ArrayList<>();
		List<SEFile> systemApps = new ArrayList<>();

		for (PackageInfo info : packages) {
			ApplicationInfo app = info.applicationInfo;
			// A package without application info or a source path has no APK to expose, so it is
			// left out.
			if (app == null || app.sourceDir == null) {
				continue;
			}
			// An updated system app counts as a system app even though its current APK was
			// installed later.
			boolean system = (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
			SEFile folder = system ? mSystemApps : mUserApps;
			// String.valueOf turns a null label into the text "null" instead of failing.
			String label = String.valueOf(app.loadLabel(pm));

			// The second argument is the package's APK path on disk, which readImpl reaches
			// through getRealFile.
			VirtualFile file = new VirtualFile(folder.getPath(), app.sourceDir);
			// The package name keeps entries unique; the ".apk" name opens them as packages
			file.setParentAndName(folder.getPath(), info.packageName + ".apk");
			file.setId(file.getPath())
					.setParentId(folder.getIdentity())
					.setDisplayName(label)
					.setTimestamp(info.lastUpdateTime)
					.setType(SEFile.Type.FILE)
					.setLocationType(SEFile.LocationType.VIRTUAL);
			// The transfer name comes from the label: a label of "Maps" gives "Maps.apk", while
			// the entry's own name stays the package name.
			file.putExtra(SEFile.TRANSFER_NAME, label + ".apk");
			// Gives the package name followed by its version name, or just the package name when
			// versionName is null.
			file.putExtra("details", info.versionName != null ?
					info.packageName + " " + info.versionName : info.packageName);

			files.put(file.getPath(), file);
			(system ? systemApps : userApps).add(file);
		}

		mUserApps.putExtra(SEFile.EXTRA_CHILDREN_COUNT, (long) userApps.size());
		mSystemApps.putExtra(SEFile.EXTRA_CHILDREN_COUNT, (long) systemApps.size());
		// The folders go into the path map so that getFileInstanceImpl and owns find them. The
		// root is never in it, which is why owns compares the root by reference.
		files.put(mUserApps.getPath(), mUserApps);
		files.put(mSystemApps.getPath(), mSystemApps);
		contents.put(mUserApps.getPath(), userApps);
		contents.put(mSystemApps.getPath(), systemApps);

		mContents = contents;
		mFiles = files;
	}

	@Override
	protected SEFile openFileSystemImpl(OpenCallback openCallback) throws SEException {
		// Opening always rebuilds, so a reopened instance sees the current package list.
		buildTree();
		return mRoot;
	}

	@Override
	protected void closeImpl() {
		// Empty maps rather than null keep the lookups in listImpl, readImpl and owns working
		// after close. Because the map is empty, the next getFileInstanceImpl rebuilds the tree.
		mFiles = new HashMap<>();
		mContents = new HashMap<>();
	}

	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot);
	}

	@Override
	protected List<SEFile> listImpl(SEFile dir, FileFilter filter) throws SEException {
		List<SEFile> children;
		if ("/".equals(dir.getPath())) {
			// Apps may have been installed or removed since the last listing
			buildTree();
			children = Arrays.asList(mUserApps, mSystemApps);
		} else {
			// Any other directory must be one of the two folders from the last rebuild. An unknown
			// path, such as an app entry listed as if it were a folder, throws dirNotFound.
			children = mContents.get(dir.getPath());
			if (children == null) {
				throw SEException.dirNotFound(dir.getPath());
			}
		}

		// A new list is returned so that callers cannot change the stored children. A null filter
		// keeps every child.
		List<SEFile> result = new ArrayList<>(children.size());
		for (SEFile child : children) {
			if (filter == null || filter.accept(child)) {
				result.add(child);
			}
		}
		return result;
	}

	@Override
	protected InputStream readImpl(SEFile file, long skip) throws SEException {
		// A VirtualFile carries its real file. Any other SEFile is looked up by path, which yields
		// the stored VirtualFile for an app entry; the next step unwraps it.
		SEFile real = file instanceof VirtualFile ? ((VirtualFile) file).getRealFile() : mFiles.get(file.getPath());
		if (real instanceof VirtualFile) {
			real = ((VirtualFile) real).getRealFile();
		}
		// Folders and unknown paths cannot be read.
		if (real == null || real.isDirectory()) {
			throw SEException.fileNotFound(file.getPath());
		}
		try {
			InputStream input = new FileInputStream(real.getPath());
			if (skip > 0) {
				input.skip(skip);
			}
			return input;
		} catch (IOException e) {
			throw SEException.fileReadError(real.getPath(), e);
		}
	}

	@Override
	protected boolean writeImpl(SEInputStream contents, SEFile file, boolean overwrite) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected boolean mkdirImpl(SEFile file) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected SEFile getFileInstanceImpl(String identity, SEFile referer) throws SEException {
		// Lookups made before any open or listing build the tree on demand.
		if (mFiles.isEmpty()) {
			buildTree();
		}
		// Identities are paths, so the identity is also the map key, and an unknown identity gives
		// null.
		return mFiles.get(identity);
	}

	@Override
	protected Quota getQuotaImpl(String identity) throws SEException {
		return new Quota(0, 0);
	}

	@Override
	protected boolean copyImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected boolean moveImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	protected boolean renameImpl(SEFile file, SEFile destination) throws SEException {
		throw SEException.notAllowed();
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		return file == mRoot || mFiles.containsKey(file.getPath());
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk resultsChunk) throws SEException {
		// Search is not supported here
		return null;
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		return null;
	}

	@Override
	public SEFile.LocationType getLocationType() {
		return SEFile.LocationType.VIRTUAL;
	}

	@Override
	public boolean isCacheEnabled() {
		return false;
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		return false;
	}

	@Override
	public void onIterrupt() {
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {
	}

	@Override
	public boolean isStreamSkippingSupported() {
		// readImpl applies the skip argument to the opened stream, so skipping is reported as
		// supported.
		return true;
	}
}
