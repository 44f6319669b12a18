/*
 * Holds one named colour scheme as a database row: the primary, accent and two background colours
 * it is given, plus variants derived from them once in the constructor through SEResources. The
 * default scheme is built from the app's original resources and saved preferences and is marked by
 * row id 0. applyTheme can swap the status bar colour for the accent, while state and timestamp
 * are set through chainable setters, the timestamp feeding isNew. Equality and hashing use only
 * the string id.
 */
package com.velvatra.superexplorer2.common.res;

import android.content.res.Resources;
import android.graphics.Color;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.Utils;

public class ColorScheme implements TableRow {

    /**
     * Zero marks the default scheme for isDefault; setId overwrites it.
     */
    long rowId;
    /**
     * The only field equals and hashCode look at, so two schemes with the same string id are equal
     * whatever their colours or row id.
     */
    String stringId;
    String name;
    int colorPrimary;
    int colorPrimaryDark;
    int statusBarColor;

    int colorPrimaryAlpha;
    int colorAccent;
    int colorAccentAlpha;
    int colorAccentTint;

    int colorBackgroundLight;
    int colorBackgroundDark;

    int colorBackgroundDarkShade;
    int colorBackgroundLightShade;

    int colorBackgroundDarkTint;
    int colorBackgroundLightTint;

    private int state;
    private long timestamp;

    public static ColorScheme getDefault() {
        Resources r = SEApp.get().getOriginalResources();
        return new ColorScheme(r);
    }

    public ColorScheme(Resources r) {
        // Row id 0 and a null string id make this the default scheme; primary and accent are read
        // from Preferences with the resource colours passed as defaults.
        this(
                0,
                null,
                r.getString(R.string.default_),
                Preferences.get("color_primary", r.getColor(R.color.color_primary_reference)),
                Preferences.get("color_accent", r.getColor(R.color.color_accent_reference)),
                r.getColor(R.color.background_material_light),
                r.getColor(R.color.background_material_dark)
        );
    }

    public ColorScheme(long id, String stringId, String name, int colorPrimary, int colorAccent, int colorBackgroundLight, int colorBackgroundDark) {
        this.rowId = id;
        this.stringId = stringId;
        this.name = name;
        this.colorPrimary = colorPrimary;
        // Every derived colour is fixed here; assigning colorPrimary, colorAccent or a background
        // later does not update them.
        this.colorPrimaryDark = SEResources.adjustColor(this.colorPrimary, 0.85f, 1);
        // Starts as the primary dark shade; applyTheme may later replace it.
        this.statusBarColor = this.colorPrimaryDark;
        this.colorPrimaryAlpha = SEResources.getColorWithAlpha(colorPrimary);
        this.colorAccent = colorAccent;
        this.colorAccentAlpha = SEResources.getColorWithAlpha(this.colorAccent);
        this.colorAccentTint = SEResources.adjustColor(this.colorAccent, 0.9f, 1.1f);
        this.colorBackgroundLight = colorBackgroundLight;
        this.colorBackgroundDark = colorBackgroundDark;
        this.colorBackgroundDarkShade = SEResources.adjustColor(this.colorBackgroundDark, 0.7f, 1);
        this.colorBackgroundLightShade = SEResources.adjustColor(this.colorBackgroundLight, 0.9f, 1);
        this.colorBackgroundDarkTint = SEResources.adjustColor(this.colorBackgroundDark, 1.3f, 0.7f);
        this.colorBackgroundLightTint = SEResources.adjustColor(this.colorBackgroundLight, 1.1f, 1);
    }

    public boolean isDefault() {
        return rowId == 0;
    }

    void applyTheme(int theme) {
        if (theme > 0) {

            // Replace a status bar colour that is too dark with the accent colour
            float[] hsl = new float[3];
            // colorToHSV fills hue, saturation and value, so index 2 is the value (brightness)
            // despite the array's name; e.g. 0xFF202020 has value 32/255 ≈ 0.13, below 0.3, so the
            // accent is used. The replacement is never undone, not even by a later call with a
            // theme of 0 or less.
            Color.colorToHSV(statusBarColor, hsl);
            if (hsl[2] < 0.3f)
                statusBarColor = colorAccent;

        }
    }

    @Override
    public long getId() {
        return rowId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends TableRow> T setId(long id) {
        rowId = id;
        // The unchecked cast only returns this; a caller that assigns the result to another
        // TableRow type gets a ClassCastException.
        return (T) this;
    }

    public String getStringId() {
        return stringId;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public int getColorBackground(MenuInterface.Variant theme) {
        // Any variant other than LIGHT, including null, gets the dark background.
        return theme == MenuInterface.Variant.LIGHT ? colorBackgroundLight : colorBackgroundDark;
    }

    public int getState() {
        return state;
    }

    public ColorScheme setState(int state) {
        this.state = state;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ColorScheme setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public boolean isNew() {
        // 259200000 ms is 72 hours, so a timestamp counts as new until three days after it; e.g.
        // one set a day ago is new, as is any future one. Values at or below 1000000000000,
        // including the unset 0, never count.
        return timestamp > 1000000000000L && timestamp + 259200000L > System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ColorScheme && Utils.equals(((ColorScheme) obj).stringId, stringId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null string id hashes to 0, and equal ids give equal hashes.
        return stringId == null ? 0 : stringId.hashCode();
    }

}
