package com.velvatra.superexplorer2.files.attributes;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Owners (users and groups) a file can be given: Android's fixed system ids plus the uids of
 * installed applications.
 */
public class ChownHelper {

    /**
     * First uid given to applications; app uid N is named "u0_a" + (N - FIRST_APPLICATION_UID).
     */
    private static final int FIRST_APPLICATION_UID = 10000;

    private static final SparseArray<String> SYSTEM_IDS = new SparseArray<>();

    static {
        // Android's fixed ids (android_filesystem_config.h)
        put(0, "root");
        put(1000, "system");
        put(1001, "radio");
        put(1002, "bluetooth");
        put(1003, "graphics");
        put(1004, "input");
        put(1005, "audio");
        put(1006, "camera");
        put(1007, "log");
        put(1008, "compass");
        put(1009, "mount");
        put(1010, "wifi");
        put(1011, "adb");
        put(1012, "install");
        put(1013, "media");
        put(1014, "dhcp");
        put(1015, "sdcard_rw");
        put(1016, "vpn");
        put(1017, "keystore");
        put(1018, "usb");
        put(1019, "drm");
        put(1020, "mdnsr");
        put(1021, "gps");
        put(1023, "media_rw");
        put(1024, "mtp");
        put(1026, "drmrpc");
        put(1027, "nfc");
        put(1028, "sdcard_r");
        put(1029, "clat");
        put(1030, "loop_radio");
        put(1031, "mediadrm");
        put(1032, "package_info");
        put(1033, "sdcard_pics");
        put(1034, "sdcard_av");
        put(1035, "sdcard_all");
        put(1036, "logd");
        put(1037, "shared_relro");
        put(2000, "shell");
        put(2001, "cache");
        put(2002, "diag");
        put(3001, "net_bt_admin");
        put(3002, "net_bt");
        put(3003, "inet");
        put(3004, "net_raw");
        put(3005, "net_admin");
        put(3006, "net_bw_stats");
        put(3007, "net_bw_acct");
        put(9997, "everybody");
        put(9998, "misc");
        put(9999, "nobody");
    }

    private static void put(int id, String name) {
        SYSTEM_IDS.put(id, name);
    }

    /**
     * Name shown for a uid or gid: the system name, "u0_aN" for applications, else the number.
     */
    public static String getOwnerName(int uid) {
        String name = SYSTEM_IDS.get(uid);
        if (name == null) {
            name = uid >= FIRST_APPLICATION_UID ? "u0_a" + (uid - FIRST_APPLICATION_UID)
                    : String.valueOf(uid);
        }
        return name;
    }

    private List<Owner> mOwners;

    public ChownHelper() {
    }

    /**
     * All owners, system ids first, then applications by uid. Reads the installed packages on
     * the first call.
     */
    public synchronized List<Owner> getList() {
        if (mOwners == null) {
            List<Owner> owners = new ArrayList<>();
            for (int i = 0; i < SYSTEM_IDS.size(); i++) {
                owners.add(new Owner(SYSTEM_IDS.keyAt(i), SYSTEM_IDS.valueAt(i), null));
            }

            PackageManager pm = SEApp.get().getPackageManager();
            List<Owner> apps = new ArrayList<>();
            SparseArray<Owner> seen = new SparseArray<>();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                // packages sharing a uid are listed once
                if (info.uid < FIRST_APPLICATION_UID || seen.get(info.uid) != null) {
                    continue;
                }
                CharSequence label = info.loadLabel(pm);
                Owner owner = new Owner(info.uid, label != null ? label.toString() : info.packageName, info);
                seen.put(info.uid, owner);
                apps.add(owner);
            }
            Collections.sort(apps, new Comparator<Owner>() {
                @Override
                public int compare(Owner a, Owner b) {
                    return a.mId < b.mId ? -1 : (a.mId == b.mId ? 0 : 1);
                }
            });
            owners.addAll(apps);
            mOwners = owners;
        }
        return new ArrayList<>(mOwners);
    }

    /**
     * The owner with this uid; one without package for ids nothing is known about.
     */
    public Owner fromId(int uid) {
        for (Owner owner : getList()) {
            if (owner.mId == uid) {
                return owner;
            }
        }
        return new Owner(uid, getOwnerName(uid), null);
    }

    /**
     * A user or group id with a name and, for applications, the package it belongs to.
     */
    public static class Owner implements StringIdentity {
        private final int mId;
        private final String mName;
        private final ApplicationInfo mPackageInfo;

        Owner(int id, String name, ApplicationInfo packageInfo) {
            mId = id;
            mName = name;
            mPackageInfo = packageInfo;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Null for system ids.
         */
        public ApplicationInfo getPackageInfo() {
            return mPackageInfo;
        }

        @Override
        public String getIdentity() {
            return "owner:" + mId;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
