/*
 * Static access point over the application's SharedPreferences, fetched from SEApp on every call.
 * Typed getters return the stored value or the caller's default. Each put writes with apply() and,
 * unless notify is false, also sends a preference event through SEApp carrying the key and new
 * value. The named helpers wrap specific keys, including per-panel keys formed by appending the
 * panel number, and fall back to fixed defaults when a stored ordinal is out of range.
 */
package com.velvatra.superexplorer2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.root.Console;

public class Preferences {
    public static SharedPreferences get() {
        return SEApp.getPreferences();
    }

    public static void register(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        get().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregister(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        get().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean has(String key) {
        return get().contains(key);
    }

    public static boolean get(String id, boolean defaultValue) {
        return get().getBoolean(id, defaultValue);
    }

    public static int get(String id, int defaultValue) {
        return get().getInt(id, defaultValue);
    }

    public static long get(String id, long defaultValue) {
        return get().getLong(id, defaultValue);
    }

    public static float get(String id, float defaultValue) {
        return get().getFloat(id, defaultValue);
    }

    public static String get(String id, String defaultValue) {
        return get().getString(id, defaultValue);
    }

    /**
     * The value is stored as a string, so "3" gives 3. A missing key parses the default's string
     * form, and a non-numeric stored value throws NumberFormatException.
     */
    public static int getStringAsInt(String id, int defaultValue) {
        return Integer.parseInt(get(id, String.valueOf(defaultValue)));
    }

    public static SharedPreferences.Editor edit() {
        return SEApp.getPreferences().edit();
    }

    public static void put(String id, String value) {
        put(id, value, true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * listeners of the event can already read the new value.
     */
    public static void put(String id, String value, boolean notify) {
        edit().putString(id, value).apply();

        if (notify) {
            SEApp.sendPreferenceEvent(id, value);
        }
    }

    public static void put(String id, int value) {
        put(id, value, true);
    }

    public static void put(String id, int value, boolean notify) {
        edit().putInt(id, value).apply();

        if (notify) {
            SEApp.sendPreferenceEvent(id, value);
        }
    }

    public static void put(String id, float value) {
        put(id, value, true);
    }

    public static void put(String id, float value, boolean notify) {
        edit().putFloat(id, value).apply();

        if (notify) {
            SEApp.sendPreferenceEvent(id, value);
        }
    }

    public static void put(String id, boolean value) {
        put(id, value, true);
    }

    public static void put(String id, boolean value, boolean notify) {
        edit().putBoolean(id, value).apply();
        if (notify) {
            SEApp.sendPreferenceEvent(id, value);
        }
    }

    public static void put(String id, long value) {
        put(id, value, true);
    }

    public static void put(String id, long value, boolean notify) {
        edit().putLong(id, value).apply();
        if (notify) {
            SEApp.sendPreferenceEvent(id, value);
        }
    }

    /** Display headers */
    public static boolean areHeadersEnabled() {
        return get("show_headers", false);
    }

    /** Display section headers in file lists (the "file_sections" key Panel listens to) */
    public static boolean displaySectionHeaders() {
        return get("file_sections", false);
    }

    public static boolean panelDualHorizontalMode() {
        return get("horizontal_dual", true);
    }

    /**
     * True only when dual-horizontal mode is off and the device is currently in landscape.
     */
    public static boolean panelSingleHorizontalMode(Context c) {
        return !get("horizontal_dual", true)
                && c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean showHiddenFiles() {
        return get("show_hidden_files", false);
    }

    public static boolean isRecycleBinEnabled() {
        return false;
    }

    public static boolean rememberLastFoler() {
        return get("remember_last_folder", true);
    }

    public static void saveListType(int panelId, ListType type) {
        put(String.format("default_list_type_%d", panelId), type.ordinal());
    }

    /**
     * The stored ordinal defaults to 1; an ordinal outside ListType's range throws and is caught,
     * giving DETAILED.
     */
    public static ListType getListType(int panelId) {
        ListType type;
        try {
            type = ListType.values()[get(String.format("default_list_type_%d", panelId), 1)];
        } catch (Exception e) {
            type = ListType.DETAILED;
        }

        return type;
    }

    /**
     * Type and order go into two separate keys, and each put sends its own preference event.
     */
    public static void saveDefaultComparator(int panelId, OrderedComparator<SEFile> comparator) {
        put(String.format("default_sort_type_%d", panelId), comparator.getType().ordinal());
        put(String.format("default_sort_order_%d", panelId), comparator.getOrder());
    }

    /**
     * If the stored type ordinal is out of range, or the comparator cannot be built or configured,
     * the file-name comparator is used with its own default order.
     */
    public static OrderedComparator<SEFile> getDefaultComparator(int panelId) {
        OrderedComparator<SEFile> comp;
        try {
            comp = OrderedComparator.ofType(OrderedComparator.Type.values()[get(
                    String.format("default_sort_type_%d", panelId), 0)]);
            comp.setOrder(get(String.format("default_sort_order_%d", panelId), 0));
        } catch (Exception e) {
            comp = new FileNameComparator<SEFile>();
        }
        return comp;
    }

    /**
     * The theme is stored as a string and parsed here, so a missing key gives 0 and a non-numeric
     * value throws.
     */
    public static int getTheme() {
        return Integer.parseInt(get("theme", "0"));
    }

    /**
     * On the first call the key is seeded from whether root access is available, which also sends
     * a preference event; from then on the stored choice is used instead of probing again.
     */
    public static boolean showsRootStorage() {
        if (!has("show_root")) {
            Preferences.put("show_root", Console.rootAccessAvailable());
        }

        return Preferences.get("show_root", true);
    }

    /**
     * Returns null when no icon set is stored, otherwise the identifier decoded from the stored
     * string.
     */
    public static Identifier getIconSet() {
        String val = get("iconSet", null);
        return val != null ? Identifier.decode(val) : null;
    }
}
