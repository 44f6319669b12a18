/*
 * Builds the app's table of local storage volumes, keyed by mount path. refresh fills a fresh
 * Bundle from the platform volume list, or from the process environment when that lookup fails or
 * finds no volume; on M and later it also marks mounted USB drives. The new Bundle then replaces
 * the old one, the primary storage is found by the external storage directory, types may be
 * swapped, and alias paths are added for the primary. The getters and find read whichever Bundle
 * was last published.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.Reflection;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StorageDeviceFinder {

    /**
     * Matches any path containing "usb" in any letter case, anywhere in the string.
     */
    private Pattern mUsbPathPattern = Pattern.compile("^.*(?i)usb.*");
    /**
     * Matches paths containing "ext", "removable" or "sdcard" followed by a digit, in any letter
     * case; getFromEnvironment checks this before the USB pattern, so "/mnt/usb_ext" is classed as
     * an SD card.
     */
    private Pattern mExternalPattern = Pattern.compile("^.*(?i)(ext|sdcard[0-9]|removable).*");
    /**
     * Group 2 captures the variable's value as a run of non-whitespace characters; group 1, the
     * optional digit suffix, is not read.
     */
    private Pattern mEnvironmentPattern = Pattern.compile("EXTERNAL_STORAGE([0-9]?)=([^\\s]+)");

    /**
     * Null until the first refresh; afterwards the storage whose path best prefixes the external
     * storage directory.
     */
    private LocalStorage mPrimary;
    /**
     * Replaced as a whole by refresh, never cleared in place; before the first refresh it is
     * empty, so find throws and isRootPath returns true.
     */
    private Bundle mDevices;

    public StorageDeviceFinder() {
        mDevices = new Bundle();
    }

    /**
     * Returns a new list: available storages first, removed ones after.
     */
    public List<LocalStorage> getAllStorages() {
        List<LocalStorage> list = new ArrayList<>();
        list.addAll(mDevices.mAvailableDevices);
        list.addAll(mDevices.mRemovedDevices);
        return list;
    }

    /**
     * Hands out the Bundle's own list, not a copy; after refresh its first entry is the root
     * storage.
     */
    public List<LocalStorage> getAvailableStorages() {
        return mDevices.mAvailableDevices;
    }

    /**
     * The map's values also hold the root entry and the alias variants of the primary added by
     * fillSynonyms.
     */
    public Collection<LocalStorage> getAvailableStoragesWithLinks() {
        return mDevices.mStorageDeviceMap.values();
    }

    public LocalStorage getPrimaryStorage() {
        return mPrimary;
    }

    /**
     * Returns false as soon as any mapped path is a plain string prefix of the path; a null path,
     * or an empty map, yields true.
     */
    public boolean isRootPath(String path) {
        if (path != null) {
            for (String key : mDevices.mStorageDeviceMap.keySet()) {
                if (path.startsWith(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Returns the storage whose mount path is the longest prefix of the given path.
    public LocalStorage find(String path) {
        // Example: with keys "/" and "/storage/emulated/0", the path "/storage/emulated/0/DCIM"
        // matches both, and the longer key (19 chars) wins. Matching is by string prefix, not by
        // path segment.
        int length = 0;
        String finded = null;

        for (String key : mDevices.mStorageDeviceMap.keySet()) {
            if (path.startsWith(key) && key.length() > length) {
                length = key.length();
                finded = key;
            }
        }

        if (finded != null) {
            return mDevices.mStorageDeviceMap.get(finded);
        }

        // Reached only when no key prefixes the path, such as before the first refresh or for a
        // relative path.
        throw new IllegalArgumentException("Illegal path: " + path);
    }

    /**
     * Synchronized so concurrent refreshes cannot interleave; readers keep seeing the previous
     * Bundle until it is assigned below.
     */
    synchronized void refresh(List<MountPoint> mountPoints) {
        SELog.i("Primary device: ", Environment.getExternalStorageDirectory());

        Bundle devices = new Bundle();
        // Root goes in first so it is always at index 0 of the available list, which the loader
        // relies on.
        devices.mAvailableDevices.add(LocalStorage.ROOT);
        devices.mStorageDeviceMap.put("/", LocalStorage.ROOT);

        // The environment is read only when the volume lookup throws or finds no volume.
        if (!getFromMountService(devices, mountPoints)) {
            getFromEnvironment(devices, mountPoints);
        }

        // Runs after the volume lookup so it can relabel storages already added rather than
        // duplicate them.
        if (Utils.isM()) {
            getAttachedUSBDevices(devices, mountPoints);
        }

        // Must precede the find call, which searches mDevices; since "/" is always a key, any
        // absolute primary path resolves.
        mDevices = devices;
        mPrimary = find(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The types are adjusted and aliases added on a Bundle already published, mutating objects
        // readers may hold.
        swapIfNeeded(devices);

        SELog.i("Primary storage device which was found: ", mPrimary);
        fillSynonyms(devices, mPrimary);
    }

    private boolean getFromMountService(Bundle devices, List<MountPoint> mountPoints) {
        // Any exception, including a null unboxed by the isRemovable cast, makes this return
        // false; volumes added before the failure stay in the Bundle.
        boolean result = true;
        try {
            Object[] list;
            if (Utils.isNougat()) {
                // The mount service was renamed after M; the public volume list holds the same
                // volumes. An empty list (no volumes known) falls back to the environment.
                list = ((android.os.storage.StorageManager) SEApp.get()
                        .getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes().toArray();
                if (list.length == 0) {
                    return false;
                }
            } else {
                // Before N the volumes come through reflection on the hidden "mount" binder; on M
                // its getVolumeList needs a uid, the package name and a flags value of 0.
                Object mountService;
                IBinder service = (IBinder) Reflection.callStatic("android.os.ServiceManager", "getService",
                        new Object[]{"mount"});
                mountService = Reflection.callStatic("android.os.storage.IMountService$Stub", "asInterface",
                        new Class[]{IBinder.class}, new Object[]{service});
                list = Utils.isM() ? (Object[]) Reflection.call(mountService, "getVolumeList",
                        new Class[]{int.class, String.class, int.class},
                        new Object[]{Utils.getUnixUID(), SEApp.get().getPackageName(), 0}) :
                        (Object[]) Reflection.call(mountService, "getVolumeList");
            }

            // Starts at -1 so the first USB volume is numbered 0; the current count is passed as a
            // format argument for every volume's name.
            int usbNum = -1;
            for (Object item : list) {
                SELog.i(item);
                String path = (String) Reflection.call(item, "getPath");

                String state = (String) Reflection.call(item, "getState");
                // When the volume reports no state, it counts as mounted only if some mount point
                // has exactly the same path string.
                if (state == null) {
                    state = detectStorageState(path, mountPoints);
                }

                // Volumes after M carry no description id.
                Integer descriptor = Utils.isNougat() ? null : (Integer) Reflection.call(item, "getDescriptionId");
                boolean isRemovable = (Boolean) Reflection.call(item, "isRemovable");

                StorageDevice.Type type;
                if (isRemovable) {
                    if (mUsbPathPattern.matcher(path).matches()) {
                        type = StorageDevice.Type.USB;
                        ++usbNum;
                    } else {
                        type = StorageDevice.Type.EXTERNAL;
                    }
                } else {
                    type = StorageDevice.Type.INTERNAL;
                }

                // A missing or zero description id falls back to a name chosen by the detected
                // type.
                if (descriptor == null || descriptor == 0) {
                    switch (type) {
                        case INTERNAL:
                            descriptor = R.string.internal_memory;
                            break;
                        case EXTERNAL:
                            descriptor = R.string.sd_card;
                            break;
                        case USB:
                            descriptor = R.string.usb_drive_x;
                            break;
                    }
                }

                String name = ResUtils.getString(descriptor, usbNum);

                // Only the exact state "mounted" counts as available; "unmounted", "removed" or
                // "mounted_ro" all go to the removed list.
                if ("mounted".equals(state)) {
                    addDevice(devices, path, type, state, name);
                } else {
                    addRemovedDevice(devices, path, type, state, name);
                }
            }
        } catch (Exception e) {
            SELog.e(e);
            result = false;
        }
        return result;
    }

    /**
     * Plain string equality, so "/storage/X" and "/storage/X/" do not match.
     */
    private String detectStorageState(String volumePath, List<MountPoint> mountPoints) {
        for (MountPoint mounted : mountPoints) {
            if (volumePath.equals(mounted.getPath())) {
                return "mounted";
            }
        }
        return "removed";
    }

    private void getFromEnvironment(Bundle devices, List<MountPoint> mountPoints) {
        List<String> pathsFromEvn = getPathsFromEnvironmentVariables();
        String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Removed so the primary, added below regardless of its reported state, is not added a
        // second time from the loop.
        if (pathsFromEvn.contains(primaryPath)) {
            pathsFromEvn.remove(primaryPath);
        }

        boolean primaryIsRemovable = Environment.isExternalStorageRemovable();

        addDevice(devices, primaryPath,
                primaryIsRemovable ? StorageDevice.Type.EXTERNAL : StorageDevice.Type.INTERNAL,
                Environment.getExternalStorageState(),
                ResUtils.getString(primaryIsRemovable ? R.string.sd_card : R.string.internal_memory));


        // One counter spans both loops, so unmounted USB paths are numbered after the mounted
        // ones.
        int usb = 0;
        String path, name;
        for (MountPoint point : mountPoints) {
            path = point.getPath();
            if (pathsFromEvn.contains(path)) {
                if (mExternalPattern.matcher(path).matches()) {
                    name = ResUtils.getString(R.string.sd_card);
                    addDevice(devices, path, StorageDevice.Type.EXTERNAL, "mounted", name);
                } else if (mUsbPathPattern.matcher(path).matches()) {
                    name = ResUtils.getString(R.string.usb_drive_x, usb);
                    addDevice(devices, path, StorageDevice.Type.USB, "mounted", name);
                    ++usb;
                } else {
                    SELog.w("Unknown device path: ", point);
                }
                // Dropping handled paths leaves only listed-but-unmounted ones for the next loop.
                pathsFromEvn.remove(path);
            }
        }

        // Paths listed in the environment but not currently mounted
        for (String p : pathsFromEvn) {
            if (mExternalPattern.matcher(p).matches()) {
                name = ResUtils.getString(R.string.sd_card);
                addRemovedDevice(devices, p, StorageDevice.Type.EXTERNAL, "removed", name);
            } else if (mUsbPathPattern.matcher(p).matches()) {
                name = ResUtils.getString(R.string.usb_drive_x, usb);
                addRemovedDevice(devices, p, StorageDevice.Type.USB, "removed", name);
                ++usb;
            } else {
                SELog.w("Unknown device path: ", p);
            }
        }
    }

    private List<String> getPathsFromEnvironmentVariables() {
        String format = "/proc/%d/environ";
        // Reads this process's own environment block from procfs; an IOException yields an empty
        // list.
        String path = String.format(format, android.os.Process.myPid());

        List<String> paths = new ArrayList<String>();

        try {
            String content = Utils.readFile(path);

            SELog.v(content);

            Matcher matcher = mEnvironmentPattern.matcher(content);
            while (matcher.find()) {
                String groundPath = matcher.group(2);
                // Skips duplicates, so the same path set in two variables is kept once.
                if (!paths.contains(groundPath)) {
                    paths.add(groundPath);
                }
            }
        } catch (IOException e) {
            SELog.e(e);
        }
        return paths;
    }

    private boolean getAttachedUSBDevices(Bundle devices, List<MountPoint> points) {
        if (Utils.isM()) {
            boolean usbDevicesHere = false;
            UsbManager manager = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
            // The mount points are scanned only when at least one USB device is attached.
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (!deviceList.isEmpty()) {
                usbDevicesHere = true;
            }
            // Numbering here starts at 1, unlike the other two counters, which start at 0.
            int usb = 1;
            // Device paths of the form "...:<digit><separator><digit>..."
            String s = ".*:[0-9][^0-9][0-9].*";
            Pattern p = Pattern.compile(s);
            boolean returnedUsbs = false;
            if (usbDevicesHere) {
                for (MountPoint point : points) {
                    String devP = point.getDevicePath();
                    Matcher m = p.matcher(devP);
                    if (m.matches()) {
                        String pt = point.getPath();
                        // A match needs a "-" in the mount path or a device path under the vold
                        // public block directory.
                        if (pt.contains("-") || point.getDevicePath().startsWith("/dev/block/vold/public")) {
                            returnedUsbs = true;
                            String name = ResUtils.getString(R.string.usb_drive_x, usb);
                            // If a storage already in the Bundle has a path ending in the name
                            // derived from this mount path, it is retyped and renamed in place;
                            // otherwise a new USB device is added.
                            LocalStorage storage = find(devices, Utils.getNameFromPath(point.getPath()));
                            if (storage != null) {
                                storage.setType(StorageDevice.Type.USB);
                                storage.setName(name);
                            } else {
                                addDevice(devices, point.getPath(), StorageDevice.Type.USB, "mounted", name);
                            }
                            ++usb;
                        }
                    }
                }
            }
            // True when at least one mount point was treated as a USB drive.
            return returnedUsbs;
        }
        return false;
    }

    private LocalStorage find(Bundle devices, String path) {
        // Returns the first value whose path ends with the name; the map's iteration order is
        // unspecified, so with several matches the winner is not fixed.
        for (LocalStorage storage : devices.mStorageDeviceMap.values()) {
            if (storage.getPath().endsWith(path)) {
                return storage;
            }
        }
        return null;
    }

    private void swapIfNeeded(Bundle devices) {
        // The root entry counts toward the size, so root plus one volume already passes this
        // check.
        if (devices.mAvailableDevices.size() > 1) {
            // When the primary is external, every internal storage becomes external and the
            // primary becomes internal.
            if (mPrimary.getType() == StorageDevice.Type.EXTERNAL) {
                for (LocalStorage d : devices.mAvailableDevices) {
                    if (d.getType() == StorageDevice.Type.INTERNAL) {
                        d.setType(StorageDevice.Type.EXTERNAL);
                    }
                }
                mPrimary.setType(StorageDevice.Type.INTERNAL);
            }
        }
    }

    private static void fillSynonyms(Bundle devices, LocalStorage storage) {
        // Registers alias paths mapping to variants of the primary; they go into the map only, so
        // find resolves them but the available list does not show them.
        if (storage != null) {
            devices.mStorageDeviceMap.put("/sdcard", storage.variant("/sdcard"));
            devices.mStorageDeviceMap.put("/mnt/sdcard", storage.variant("/mnt/sdcard"));

            if (Build.VERSION.SDK_INT >= 16) {
                devices.mStorageDeviceMap.put("/storage/sdcard0", storage.variant("/storage/sdcard0"));
            }
            if (Build.VERSION.SDK_INT >= 17) {
                devices.mStorageDeviceMap.put("/storage/emulated/legacy", storage.variant("/storage/emulated/legacy"));
            }
        }
    }

    private static void addDevice(Bundle devices, String path, StorageDevice.Type type,
                                  String state, String name) {
        LocalStorage storage = new LocalStorage(path, type, state, name);
        SELog.i("Device found: ", storage);
        devices.mAvailableDevices.add(storage);
        // A repeated path overwrites the map entry while the list keeps both entries.
        devices.mStorageDeviceMap.put(path, storage);
    }

    private static void addRemovedDevice(Bundle devices, String path, StorageDevice.Type type,
                                         String state, String name) {
        LocalStorage storage = new LocalStorage(path, type, state, name);
        SELog.i("Removed device found: ", storage);
        devices.mRemovedDevices.add(storage);
        devices.mStorageDeviceMap.put(path, storage);
    }

    /**
     * The lists hold devices by state; the map indexes both lists by mount path, plus "/" and the
     * alias paths.
     */
    class Bundle {
        List<LocalStorage> mAvailableDevices;
        List<LocalStorage> mRemovedDevices;
        ConcurrentHashMap<String, LocalStorage> mStorageDeviceMap;

        Bundle() {
            mAvailableDevices = new ArrayList<LocalStorage>();
            mRemovedDevices = new ArrayList<LocalStorage>();
            mStorageDeviceMap = new ConcurrentHashMap();
        }

    }

}
