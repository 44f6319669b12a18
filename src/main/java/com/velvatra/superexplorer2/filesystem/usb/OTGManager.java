/*
 * Finds USB mass-storage devices attached over OTG and keeps, per device name, the storages that
 * plugins built for their partitions. An attach broadcast queues a probe on the main handler after
 * MOUNT_TIMEOUT, and a media NOFS or unmountable broadcast runs that probe at once. The probe
 * hands the device to addDevice, whose worker thread checks validity and permission and calls
 * findStorages to fill mMap, then notifies the change callback on the main thread. A detach
 * broadcast calls unmount. The single instance is built lazily through Holder, and onAttach and
 * onDetach must be called in pairs to register and unregister both receivers.
 */
package com.velvatra.superexplorer2.filesystem.usb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.UsbMassStoragePlugin;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OTGManager {
    /**
     * Delay in milliseconds before a queued probe runs; on M and later the probe then skips the
     * device if the system has listed USB storage in the meantime.
     */
    private static final int MOUNT_TIMEOUT = 5000;
    /**
     * Keyed by UsbDevice.getDeviceName(). Each list holds one entry per active partition per
     * plugin interface that accepted it, and lists put here are never empty. Written from the
     * probe's worker thread and read on the main thread and by loaders.
     */
    ConcurrentHashMap<String, List<USBMassStorageDevice>> mMap = new ConcurrentHashMap<>();
    /**
     * Set by setChangeNotifyCallback and called with null on each dispatchChangeEvent; while it is
     * null, change events go nowhere.
     */
    private AsyncReturn<Void> mChangeNotifyCallback;
    /**
     * Handles attach and detach of any USB device; only broadcasts that carry a UsbDevice extra
     * lead to a probe or an unmount.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // Drops a stale entry under the same device name without unmounting it, so
                    // getMassStorages does not return it while the new probe is pending.
                    mMap.remove(device.getDeviceName());
                    // mOTGCallback holds a single probe, so removing it first means a new attach
                    // within the delay replaces the pending probe rather than adding a second one.
                    SEApp.handler().removeCallbacks(mOTGCallback);
                    mOTGCallback = new Runnable() {
                        @Override
                        public void run() {
                            //If there is already a USB mass storage mounted, skip this new device
                            if (Utils.isM()) {
                                StorageManager manager = StorageManager.getInstance();
                                // If the system already lists USB storage, nothing is probed and
                                // no change is dispatched; otherwise refresh re-reads the
                                // storages, and if USB storage appears then, listeners are only
                                // notified, else the app probes the device itself.
                                if (!manager.hasUsbStorage()) {
                                    manager.refresh();
                                    if (!manager.hasUsbStorage()) {
                                        addDevice(device);
                                    } else {
                                        dispatchChangeEvent();
                                    }
                                }
                            } else {
                                // Before M the probe goes straight to addDevice without consulting
                                // StorageManager.
                                addDevice(device);
                            }
                        }
                    };
                    // The probe runs on SEApp's handler after MOUNT_TIMEOUT unless a mount-failure
                    // broadcast runs it earlier or a detach cancels it.
                    SEApp.handler().postDelayed(mOTGCallback, MOUNT_TIMEOUT);
                    SEApp.toast(R.string.preparing_usb_device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    unmount(device);
                }
            }
        }
    };
    /**
     * Acts only while a probe is pending: when the system reports the medium as having no usable
     * filesystem or as unmountable, the delay is cut short and the probe runs at once on the
     * receiver's thread. The other registered actions reach onReceive but change nothing.
     */
    private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (mOTGCallback != null) {
                if (Intent.ACTION_MEDIA_NOFS.equals(action) || Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)) {
                    SEApp.handler().removeCallbacks(mOTGCallback);
                    mOTGCallback.run();
                    // Cleared after running so a second failure broadcast for the same medium does
                    // not probe the device again.
                    mOTGCallback = null;
                }
            }
        }
    };

    public static OTGManager getInstance() {
        return OTGManager.Holder.sInstance;
    }

    /**
     * Field initializers, including mUsbManager declared further down, run before this body, so
     * init can already use them.
     */
    OTGManager() {
        init();
    }

    /**
     * Runs once at construction on API 18 and later: if no storage known to StorageManager is of
     * type USB, every USB device already connected is probed, which covers devices attached before
     * the receivers were registered.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean hasUsb = false;
            List<LocalStorage> devices = StorageManager.getInstance().getAvailableStorages();
            for (LocalStorage device : devices) {
                hasUsb |= (device.getType() == StorageDevice.Type.USB);
            }
            if (!hasUsb) {
                final HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
                if (usbDevices != null) {
                    if (usbDevices.size() > 0) {
                        for (UsbDevice device : usbDevices.values()) {
                            addDevice(device);
                        }
                    }
                }
            }
        }
    }

    public void setChangeNotifyCallback(AsyncReturn<Void> callback) {
        mChangeNotifyCallback = callback;
    }

    Runnable mOTGCallback;

    UsbManager mUsbManager = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);

    /**
     * Media broadcasts carry a data URI, and a filter matches them only if it names the URI's
     * scheme, so the file scheme is added to the second filter.
     */
    public void onAttach(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(mUsbReceiver, filter);

            filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction("com.velvatra.superexplorer2.ACTION_STORAGE_MOUNTED");
            filter.addAction(Intent.ACTION_MEDIA_CHECKING);
            filter.addAction(Intent.ACTION_MEDIA_NOFS);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addDataScheme("file");
            context.registerReceiver(mMountReceiver, filter);
        }
    }

    /**
     * Must follow a matching onAttach on the same Context, since unregistering a receiver that was
     * never registered throws IllegalArgumentException; below API 18 both methods do nothing.
     */
    public void onDetach(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            context.unregisterReceiver(mUsbReceiver);
            context.unregisterReceiver(mMountReceiver);
        }
    }

    /**
     * Returns the stored list itself rather than a copy, or null when no storage was found for
     * that device name.
     */
    public List<USBMassStorageDevice> getMassStorages(String deviceName) {
        return mMap.get(deviceName);
    }

    /**
     * Flattens all entries into a new list; the order across devices follows ConcurrentHashMap
     * iteration, which is not fixed.
     */
    public List<USBMassStorageDevice> getMassStorages() {
        List<USBMassStorageDevice> array = new ArrayList<>();
        for (List<USBMassStorageDevice> list : mMap.values()) {
            array.addAll(list);
        }
        return array;
    }

    /**
     * Removes the entry before unmounting, and calls unmount only on its first element. Listeners
     * are notified only when an entry existed. The pending probe is removed from the handler and
     * dropped, so neither its delay nor a later mount failure broadcast probes the removed device.
     */
    public void unmount(UsbDevice device) {
        List<USBMassStorageDevice> usbPlugins = mMap.remove(device.getDeviceName());
        if (usbPlugins != null && usbPlugins.size() > 0) {
            // Partition.unmount notifies that partition's listeners, clears them and closes its
            // MassStorageInterface.
            usbPlugins.get(0).unmount();

            dispatchChangeEvent();
        }
        SEApp.handler().removeCallbacks(mOTGCallback);
        mOTGCallback = null;
    }

    void dispatchChangeEvent() {
        if (mChangeNotifyCallback != null) {
            mChangeNotifyCallback.onReturn(null);
        }
    }

    /**
     * Probing runs on the AsyncTask thread pool so USB I/O and the permission request stay off the
     * main thread; only the change notification comes back to it in onPostExecute.
     */
    void addDevice(final UsbDevice device) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // A device rejected by isValid, or a valid one whose permission is refused, ends
                // with false and no notification.
                if (MassStorageInterface.isValid(device)) {
                    List<Plugin> plugins = PluginRegistry.getInstance().getPlugins(1);
                    if (plugins.size() > 0) {

                        boolean hasPermission = mUsbManager.hasPermission(device);
                        if (!hasPermission) {
                            hasPermission = MassStorageInterface.requestPermission(mUsbManager, device);
                        }

                        if (hasPermission) {
                            return findStorages(device, plugins);
                        }
                    } else {
                        // With no plugin registered, an install notification is posted only for
                        // the listed Build.PRODUCT values when neither helper package is
                        // installed; any other device is ignored without a message.
                        if (isNexusDevice() && !isStickMountInstalled()) {
                            putInstallNotification();
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // doInBackground returns only true or false, never null, so unboxing result cannot
                // throw.
                if (result) {
                    dispatchChangeEvent();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one USBMassStorageDevice per pair of active partition and accepting plugin interface;
     * an interface declines by returning null. For example, two active partitions and one
     * interface that accepts both give a two-entry list stored under the device name, and true is
     * returned. Returns false when nothing accepted, after posting the unsupported notification
     * and closing the interface, or when reading the partitions throws MassStorageException.
     */
    boolean findStorages(final UsbDevice device, final List<Plugin> plugins) {
        try {
            final List<USBMassStorageDevice> list = new ArrayList<>();
            final MassStorageInterface msInterface = new MassStorageInterface(mUsbManager, device);
            for (final Partition partition : msInterface.getPartitions()) {
                if (partition.isActive()) {
                    for (Plugin plugin : plugins) {
                        plugin.iterateInterfaces(1, new Plugin.InterfaceIterator<UsbMassStoragePlugin>() {

                            @Override
                            public void onIterate(UsbMassStoragePlugin intf) {
                                USBMassStorageDevice storage = intf.getStorage(device, partition);
                                if (storage != null) {
                                    list.add(storage);
                                }
                            }
                        });
                    }
                }
            }

            if (!list.isEmpty()) {
                //we've got a storage
                mMap.put(device.getDeviceName(), list);
                return true;
            } else {
                // Usb storage, but no support
                putUnsupportedNotification();
                msInterface.close();
            }
        } catch (MassStorageException e) {
            SELog.d(e);
            // The exception's message is shown to the user as a toast after being logged.
            SEApp.toast(e.getMessage());
        }
        return false;
    }

    /**
     * Uses a fixed notification id, so repeated posts replace one another instead of stacking;
     * tapping opens the market details view for the plugin package, and auto-cancel then dismisses
     * it.
     */
    void putInstallNotification() {
        final String title = ResUtils.getString(R.string.install_otg_plugin);
        final String text = ResUtils.getString(R.string.install_otg_plugin_summary);

        final String uri = "market://details?id=com.velvatra.superexplorer2.plugins.otg";
        final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(SEApp.get())
                .setContentIntent(PendingIntent.getActivity(SEApp.get(), 0, playStoreIntent, 0))
                .setContentTitle(title)
                .setContentText(text).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_usb_white);

        NotificationManager notificationManager =
                (NotificationManager) SEApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(9873215, builder.build());
    }

    /**
     * Each post gets an id from the current time truncated to int, so successive notifications
     * show separately; there is no content intent, so tapping only dismisses it.
     */
    void putUnsupportedNotification() {
        final String title = ResUtils.getString(R.string.unsupported_usb_device);
        final String text = ResUtils.getString(R.string.unsupported_usb_device_summary);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(SEApp.get())
                .setContentTitle(title)
                .setContentText(text).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_usb_white);

        NotificationManager notificationManager =
                (NotificationManager) SEApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Matches Build.PRODUCT against a fixed set of product names; any other value returns false.
     */
    static boolean isNexusDevice() {
        switch (Build.PRODUCT) {
            case "volantis":
            case "volantisg":
            case "mantaray":
            case "razor":
            case "razorg":
            case "shamu":
            case "hammerhead":
            case "occam":
            case "ryu":
            case "bullhead":
            case "angler":
            case "maguro":
            case "nakasi":
            case "nakasig":
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks two package names in turn; getPackageInfo throws NameNotFoundException for an absent
     * package, so true means at least one of them is installed.
     */
    static boolean isStickMountInstalled() {
        boolean doesItExist = false;
        PackageManager pm = SEApp.get().getPackageManager();
        try {
            pm.getPackageInfo("eu.chainfire.stickmount", 0);
            doesItExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Fall back to the pro edition
            try {
                pm.getPackageInfo("eu.chainfire.stickmount.pro", 0);
                doesItExist = true;
            } catch (PackageManager.NameNotFoundException e1) {
                doesItExist = false;
            }
        }
        return doesItExist;
    }

    /**
     * The JVM initializes Holder once, on the first getInstance call, so the constructor and its
     * init scan run a single time and only when first needed.
     */
    static class Holder {
        static final OTGManager sInstance = new OTGManager();
    }
}
