/*
 * Reports the device's Wi-Fi and hotspot status and switches the hotspot on or off. SSID and IP
 * come either from the hotspot, through hidden WifiManager methods called by reflection, or from
 * the current Wi-Fi connection. toggleWifiAP first checks the write-settings permission, then runs
 * SetWifiAPTask in the background, which calls setWifiApEnabled. That method turns station Wi-Fi
 * off, flips the hotspot, polls its state for up to five seconds and, on disable, restores Wi-Fi
 * according to the wasWifiEnabled flag captured in the constructor.
 */
package com.velvatra.superexplorer2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.format.Formatter;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.BaseActivity;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class WifiHelper {

    /**
     * Fallback state that getWifiAPState and setWifiApEnabled return when the reflective call
     * fails.
     */
    public static final int WIFI_STATE_UNKNOWN = 4;

    /**
     * Compared against the integer returned by the hidden getWifiApState; isWifiAP treats 12 and
     * 13 as the hotspot being on.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    private WifiManager wifi;

    /**
     * Read only once, at construction, so restoring Wi-Fi after disabling the hotspot reflects the
     * state when this helper was created.
     */
    private boolean wasWifiEnabled;

    public WifiHelper() {
        wifi = (WifiManager) SEApp.get().getSystemService(Context.WIFI_SERVICE);
        wasWifiEnabled = wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public WifiInfo getWifiInfo() {
        return wifi.getConnectionInfo();
    }

    public String getSSID() {
        // With the hotspot on, the SSID is read from its reflected configuration, giving null if
        // that lookup fails.
        if (isWifiAP()) {
            WifiConfiguration config = getWifiApConfiguration();
            return config == null ? null : config.SSID;
        }
        return getWifiInfo().getSSID();
    }

    public String getIP() {
        if (isWifiAP()) {
            return getAPAddress();
        } else {
            int ipAddress = getWifiInfo().getIpAddress();
            // A zero address means none is assigned; returning null makes isConnectedToHotspot
            // false.
            if (ipAddress == 0) {
                return null;
            } else {
                // The int is read in little-endian byte order, e.g. 0x0101A8C0 becomes
                // 192.168.1.1.
                return Formatter.formatIpAddress(ipAddress);
            }
        }
    }

    public String getAPAddress() {
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            List<InetAddress> inetAddresses;
            for (NetworkInterface networkInterface : networkInterfaces) {
                // Only the interface named wlan0 is searched, and its first IPv4 address wins;
                // IPv6 addresses are skipped, and null results if none is found or enumeration
                // throws SocketException.
                if (networkInterface.getName().equals("wlan0")) {
                    inetAddresses = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress inetAddress : inetAddresses) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isConnectedToHotspot() {
        // In hotspot mode getIP returns the wlan0 address, so this can also be true while acting
        // as the hotspot.
        return getIP() != null;
    }

    public boolean hasWifiAvailable() {
        return isConnectedToHotspot() || isWifiAP();
    }

    public boolean isWifiAP() {
        int wifiApState = getWifiAPState();
        return wifiApState == WIFI_AP_STATE_ENABLED || wifiApState == WIFI_AP_STATE_ENABLING;
    }

    public void toggleWifiAP() {
        // Without the write-settings permission, the app's permission screen opens instead and
        // nothing is toggled; the caller must toggle again once it is granted.
        if (Utils.isM() && !Settings.System.canWrite(BaseActivity.current)) {
            // NEW_TASK is required because the activity is started from the application context.
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse("package:" + SEApp.get().getPackageName()));
            SEApp.get().startActivity(intent);
        } else {
            // Enables unless the hotspot is already enabled or enabling, so disabling, failed and
            // unknown states all lead to enabling.
            boolean isEnabling = getWifiAPState() != WifiHelper.WIFI_AP_STATE_ENABLED && getWifiAPState() != WifiHelper.WIFI_AP_STATE_ENABLING;
            // Runs off the calling thread because setWifiApEnabled sleeps and polls for several
            // seconds.
            new SetWifiAPTask(this, isEnabling, false).execute();
        }
    }

    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration wifiConfig = null;
        try {
            Method method = wifi.getClass().getMethod("getWifiApConfiguration");
            // Any reflection failure is swallowed and leaves the result null.
            wifiConfig = (WifiConfiguration) method.invoke(wifi);
        } catch (Exception e) {
        }
        return wifiConfig;
    }

    final int setWifiApEnabled(boolean enabled) {
        int wifiState = WIFI_STATE_UNKNOWN;
        if (enabled && wifi.getConnectionInfo() != null) {
            wifi.setWifiEnabled(false);
            try {
                // give Wifi time to turn off before enabling the access point
                Thread.sleep(1500);
            } catch (Exception e) {}
        }
        try {
            wifi.setWifiEnabled(false);
            Method method = wifi.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            // The state read right after this call is what gets returned; it may still be
            // transitional, e.g. 12, because the polling below doesn't update it.
            method.invoke(wifi, null, enabled);
            method = wifi.getClass().getMethod("getWifiApState");
            wifiState = (Integer) method.invoke(wifi);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!enabled) {
            // with 5s timeout
            int timeout = 10;
            // it may not disable Wifi instantly
            while (timeout > 0 && (getWifiAPState() == WIFI_AP_STATE_DISABLING
                    || getWifiAPState() == WIFI_AP_STATE_ENABLED
                    || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
                try {
                    Thread.sleep(500);
                    --timeout;
                } catch (Exception e) {}
            }

            // and re-enable Wifi if it was turned on before
            if (wasWifiEnabled) {
                wifi.setWifiEnabled(true);
            }
        } else if (enabled) {
            // with 5s timeout
            int timeout = 10;
            // Waits until the state leaves enabling, disabled and failed, typically reaching 13,
            // or until 5 s pass.
            while (timeout > 0 && (getWifiAPState() == WIFI_AP_STATE_ENABLING
                    || getWifiAPState() == WIFI_AP_STATE_DISABLED
                    || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
                try {
                    Thread.sleep(500);
                    --timeout;
                } catch (Exception e) {}
            }
        }
        return wifiState;
    }

    private int getWifiAPState() {
        // 4 equals WIFI_STATE_UNKNOWN, kept when reflection throws.
        int tmp = 4;
        try {
            Method method = wifi.getClass().getMethod("getWifiApState");
            tmp = (Integer) method.invoke(wifi);
        } catch (Exception e) {
        }
        return tmp;
    }

    static class SetWifiAPTask extends AsyncTask<Void, Void, Void> {

        final WifiHelper wifiHelper;
        boolean enable;
        boolean forceFlag;

        public SetWifiAPTask(WifiHelper wifiHelper, boolean enable, boolean forceFlag) {
            this.wifiHelper = wifiHelper;
            this.enable = enable;
            this.forceFlag = forceFlag;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The returned state is discarded, so callers see no result from the toggle.
            wifiHelper.setWifiApEnabled(enable);
            return null;
        }

    }

}
