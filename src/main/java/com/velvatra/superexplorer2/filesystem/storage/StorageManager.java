/*
 * Keeps this process's view of mounted filesystems and storage volumes as a lazily created
 * singleton, built on first use through the nested holder. Each refresh reads /proc/mounts, or the
 * output of a root "mount" command if that file cannot be opened, into a list of MountPoint
 * objects and passes that list to a StorageDeviceFinder. The finder answers the storage questions,
 * while remount and read-only checks resolve a path to the mount point with the longest matching
 * prefix. When Utils.isM() holds and Utils.isNougat() does not, the directory /storage is also
 * watched, and entries created or deleted there are broadcast as app-specific mount and unmount
 * intents.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.root.Console;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StorageManager {
    private List<MountPoint> mMountPoints;
    private StorageDeviceFinder mFinder = new StorageDeviceFinder();

    /**
     * Masks the raw event down to the CREATE and DELETE bits, so any event without either bit
     * matches no case and is ignored.
     */
    private final static int EVENTS = FileObserver.CREATE | FileObserver.DELETE;

    /**
     * Held in a field because Android stops delivering events once a FileObserver is garbage
     * collected.
     */
    private FileObserver mFileObserver;

    /**
     * Mount point simulator for debugging purposes.
     */
    private final static String DEBUG_MOUNT = null;

    protected StorageManager() {
        // Runs before the observer is set up, so mMountPoints is filled. If mount information
        // cannot be read, the RuntimeException it throws fails singleton creation.
        refresh();

        // Watch /storage for volumes being added or removed
        if (Utils.isM() && !Utils.isNougat()) {
            mFileObserver = new FileObserver("/storage") {
                @Override
                public void onEvent(int event, final String path) {
                    switch (event & EVENTS) {
                        case FileObserver.CREATE:
                            // onEvent runs on the observer's own thread. The mounted broadcast is
                            // posted 200 ms later on the app handler, while the unmounted
                            // broadcast below is sent at once.
                            SEApp.handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_STORAGE_MOUNTED").setData(Uri.fromFile(new File("/storage/" + path))));
                                }
                            }, 200);
                            break;
                        case FileObserver.DELETE:
                            SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_STORAGE_UNMOUNTED").setData(Uri.fromFile(new File("/storage/" + path))));
                            break;
                    }
                }
            };
            mFileObserver.startWatching();
        }
    }

    public static StorageManager getInstance() {
        return Holder.sInstance;
    }

    public List<LocalStorage> getAvailableStorages() {
        return mFinder.getAvailableStorages();
    }

    public List<LocalStorage> getAvailableUserStorages() {
        List<LocalStorage> devices = mFinder.getAvailableStorages();
        // Only index 0 is checked, so a ROOT-type storage at any other position stays in the
        // returned list.
        if (devices.size() > 0 && devices.get(0).getType() == StorageDevice.Type.ROOT)
            devices.remove(0);
        return devices;
    }

    public boolean isRootPath(SEFile descriptor) {
        return descriptor instanceof LocalFile && isRootPath(descriptor.getPath());
    }

    public boolean isRootPath(String path) {
        return mFinder.isRootPath(path);
    }

    public boolean isReadOnly(String path) {
        // Starts as true, so a path with no matching mount (findMount throws) is reported as
        // read-only.
        boolean rw = true;
        try {
            rw = !findMount(path).isMountedRW();
        } catch (SEException e) {
            SELog.w(e);
        }
        return rw;
    }

    public synchronized void remount(String path, boolean write) throws SEException {
        SELog.d(path);
        // A read-only remount requested from an OperationThread is skipped, but a write remount
        // from the same thread still goes ahead.
        if (Thread.currentThread() instanceof OperationThread && !write) {
            SELog.i("Let the read only remount occur after the operation");
            return;
        }

        MountPoint mp = findMount(path);
        // FUSE mounts are never remounted, in either direction.
        if (mp.isFuse())
            return;

        mp.remount(write);
    }

    public synchronized void ensureMountedReadOnly(String path) throws SEException {
        MountPoint mp = findMount(path);
        if (mp.isFuse())
            return;

        mp.remount(false);
    }

    private MountPoint findMount(String path) throws SEException {
        // "/" returns the first parsed mount without canonicalizing the path. This depends on the
        // list being non-empty.
        if (path.equals("/"))
            return mMountPoints.get(0);

        try {
            // Resolves symlinks and relative parts so the prefix match sees the real path. If this
            // fails, the path is used exactly as given.
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            SELog.w(e);
        }

        int found = -1;
        int length = 0;
        for (int i = 0; i < mMountPoints.size(); i++) {
            String mountPoint = mMountPoints.get(i).getPath();
            // Picks the longest prefix. For example, with mounts "/", "/storage" and
            // "/storage/emulated", the path "/storage/emulated/0/a" matches all three, and index 2
            // wins at length 17.
            if (path.startsWith(mountPoint) && mountPoint.length() > length) {
                length = mountPoint.length();
                found = i;
            }
        }

        if (found >= 0)
            return mMountPoints.get(found);

        throw Exceptions.mountNotFound(path);
    }

    public boolean inSameMountPoint(SEFile descriptor1, SEFile descriptor2) {
        if (!(descriptor1 instanceof LocalFile && descriptor2 instanceof LocalFile))
            return false;

        LocalStorage storage1 = getStorageDeviceForPath(descriptor1.getPath());
        LocalStorage storage2 = getStorageDeviceForPath(descriptor2.getPath());
        // Two local paths that belong to no known storage are treated as being on the same mount.
        if (storage1 == null && storage2 == null)
            return true;

        return storage1 != null && storage2 != null
                && storage1.getPath().equals(storage2.getPath());
    }

    public LocalStorage getStorageDeviceForPath(String path) {
        return mFinder.find(path);
    }

    public LocalStorage getRealStorageDeviceForPath(String path) {
        LocalStorage storage = mFinder.find(path);
        // A storage variant is resolved to the parent storage it belongs to.
        return storage instanceof LocalStorage.StorageVariant
                ? ((LocalStorage.StorageVariant) storage).getParent()
                : storage;
    }

    public List<LocalStorage> getDevicesAccessibleFromPath(String path) {
        List<LocalStorage> paths = new ArrayList<>();
        for (LocalStorage s : mFinder.getAvailableStoragesWithLinks()) {
            String p = s.getPath();
            // Keeps only storages strictly below the path. For "/storage", "/storage/emulated/0"
            // is included but "/storage" itself is not.
            if (p.length() > path.length() && p.startsWith(path))
                paths.add(s);
        }
        return paths;
    }

    synchronized public LocalStorage getPrimaryStorageDevice() {
        return mFinder.getPrimaryStorage();
    }

    List<MountPoint> readMountPoints() throws Exception {
        BufferedReader in;
        try {
            // DEBUG_MOUNT is null, so the live mount table at /proc/mounts is read.
            if (DEBUG_MOUNT != null)
                in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(DEBUG_MOUNT.getBytes())));
            else
                in = new BufferedReader(new FileReader("/proc/mounts"));
        } catch (Exception e) {
            SELog.w(e);
            // This fallback runs only when opening /proc/mounts throws. It reads the text printed
            // by the root console's "mount" command instead.
            String s = Console.getInstance().execute("mount", 2);
            in = new BufferedReader(new StringReader(s));
        }

        List<MountPoint> list = new ArrayList<>();
        String line;
        try {
            while (true) {
                line = in.readLine();
                if (line == null)
                    break;

                SELog.i(line);

                // A null result means the line was not accepted as a mount entry, and it is
                // skipped.
                MountPoint mp = MountPoint.parse(line);
                if (mp != null)
                    list.add(mp);
            }
        } finally {
            // Closes the reader even when reading or parsing throws.
            in.close();
        }
        return list;
    }

    /**
     * Synchronized with remount and the other locked methods, so they never see mMountPoints and
     * the finder out of step mid-refresh.
     */
    synchronized public void refresh() {
        try {
            mMountPoints = readMountPoints();
            mFinder.refresh(mMountPoints);
        } catch (Exception e) {
            SELog.e(e);
            throw new RuntimeException("Unable to read mount information!", e);
        }
    }

    public String getAvailableStoragePath() {
        LocalStorage primaryStorageDevice = mFinder.getPrimaryStorage();
        // Falls back to "/storage" when SDK_INT is 16 or higher, or "/mnt" below that, whenever no
        // primary storage is known.
        return primaryStorageDevice == null ? Build.VERSION.SDK_INT >= 16 ? "/storage" : "/mnt" : primaryStorageDevice.getPath();
    }

    public boolean hasUsbStorage() {
        // Returns true as soon as any available storage has USB type.
        for (StorageDevice device : getAvailableStorages()) {
            if (device.getType() == StorageDevice.Type.USB)
                return true;
        }
        return false;
    }

    /**
     * The JVM creates sInstance only when getInstance first touches Holder, and its class
     * initialization makes that creation thread-safe.
     */
    private static class Holder {
        final static StorageManager sInstance = new StorageManager();
    }
}
