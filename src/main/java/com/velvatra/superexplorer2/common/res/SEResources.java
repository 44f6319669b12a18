/*
 * A Resources subclass that returns colors from a ColorScheme for a fixed set of color and
 * drawable ids. Any other id goes to the inherited lookup, which is built from the base resources'
 * assets, display metrics and configuration. The theme index from Preferences must be loaded
 * before a scheme is applied, because applyTheme receives that index. Each applied scheme
 * refreshes a static cache that maps base color values to scheme colors, so getSchemeColor can
 * translate raw color ints. Static helpers reach the app-wide instance through get() and resolve
 * ids for the current theme, including automatic day/night switching.
 */
package com.velvatra.superexplorer2.common.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.SunGraph;
import com.velvatra.superexplorer2.util.Utils;

public class SEResources extends Resources {

	/**
	 * Shared by all instances and never cleared; each applied scheme overwrites entries. If two
	 * ids have the same base color, the id listed later in OVERRIDE_IDS wins.
	 */
	private static SparseIntArray sColorCache = new SparseIntArray();

	/**
	 * Only these ids get cache entries; each is mapped from its base value to whatever this
	 * class's getColor returns for it.
	 */
	static final int[] OVERRIDE_IDS = {
	R.color.color_primary,
	R.color.color_primary_dark,
	R.color.color_primary_alpha,
	R.color.color_accent,
	R.color.color_accent_dark,
	R.color.color_accent_alpha,

	R.color.color_background_light,
	R.color.color_background_dark,
	R.color.background_material_light,
	R.color.background_material_dark,
	R.color.background_material_light_lighter,
	R.color.background_material_light_darker,
	R.color.background_material_dark_lighter,
	R.color.background_material_dark_darker,
	};

	/**
	 * themeIndex indexes this array, so order matters; indices past its end mean automatic
	 * switching.
	 */
	static final int[] THEMES = new int[]{
	R.style.Theme_SE_Light_Colored,
	R.style.Theme_SE_Dark_Colored,
	R.style.Theme_SE_Dark_Colored_Black,
	};

	/**
	 * When Utils.isM() is false the cache stays empty, so getSchemeColor returns its input
	 * unchanged.
	 */
	private static void applySchemeIntoCache(Resources baseResources, SEResources res) {
		if (Utils.isM()) {
			for (int i : OVERRIDE_IDS) {
				sColorCache.put(baseResources.getColor(i), res.getColor(i));
			}
		}
	}

	/**
	 * Unknown colors come back as given. For example, a base primary color maps to the scheme's
	 * colorPrimary, while an unrelated color is returned unchanged.
	 */
	public static int getSchemeColor(int color) {
		return sColorCache.get(color, color);
	}

	/**
	 * Throws ClassCastException unless SEApp.getRes() returns an SEResources.
	 */
	public static SEResources get() {
		return (SEResources) SEApp.getRes();
	}

	private Resources baseResources;

	private ColorScheme colorScheme;
	private int themeIndex;

	public SEResources(Resources res) {
		this(res, ColorSchemeDataSource.getCurrentScheme());
	}

	public SEResources(Resources res, ColorScheme scheme) {
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());

		baseResources = res;

		// Must run before setColorScheme, which passes themeIndex to applyTheme.
		reloadTheme();
		setColorScheme(scheme);
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	void reloadColors() {
		setColorScheme(ColorSchemeDataSource.getCurrentScheme());
	}

	void reloadTheme() {
		themeIndex = Preferences.getTheme();
	}

	/**
	 * Scales value and saturation, capping each at 1, so factors above 1 can at most reach full
	 * strength. For example, value 0.8 with v = 0.9 gives 0.72. The result is always opaque.
	 */
	public static int adjustColor(int color, float v, float s) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = Math.min(hsv[2] * v, 1f); //value
		hsv[1] = Math.min(hsv[1] * s, 1f); //saturation
		return Color.HSVToColor(hsv);
	}

	/**
	 * scheme must be non-null; it is dereferenced at once.
	 */
	public void setColorScheme(ColorScheme scheme) {
		colorScheme = scheme;
		colorScheme.applyTheme(themeIndex);

		applySchemeIntoCache(baseResources, this);
	}

	/**
	 * The theme is reloaded first so that reloadColors applies the new index; the icon set is then
	 * invalidated.
	 */
	public void onThemeConfigurationChanged() {
		reloadTheme();
		reloadColors();
		ThumbnailManager.getInstance().getIconSet().invalidate();
	}

	@Override
	public int getColor(int id) throws NotFoundException {
		// Passing a null theme sends both overloads through the same override switch.
		return getColor(id, null);
	}

	@Override
	public int getColor(int id, Theme theme) throws NotFoundException {
		int col;

		// Scheme ids never touch resource files. Some cases also accept R.drawable ids, and
		// color_primary_contrast returns the scheme's statusBarColor.
		switch (id) {
			case R.color.background_material_light:
			case R.drawable.color_background_light:
			case R.color.color_background_light:
				col = colorScheme.colorBackgroundLight;
				break;
			case R.color.background_material_dark:
			case R.drawable.color_background_dark:
			case R.color.color_background_dark:
				col = colorScheme.colorBackgroundDark;
				break;

			case R.color.background_material_light_lighter:
				col = colorScheme.colorBackgroundLightTint;
				break;
			case R.color.background_material_light_darker:
				col = colorScheme.colorBackgroundLightShade;
				break;
			case R.color.background_material_dark_lighter:
				col = colorScheme.colorBackgroundDarkTint;
				break;
			case R.color.background_material_dark_darker:
				col = colorScheme.colorBackgroundDarkShade;
				break;
			case R.color.color_primary_dark_reference:
			case R.color.color_primary_dark:
				col = colorScheme.colorPrimaryDark;
				break;
			case R.color.color_primary_alpha:
			case R.color.color_primary_alpha_reference:
				col = colorScheme.colorPrimaryAlpha;
				break;
			case R.color.color_primary:
			case R.color.color_primary_reference:
				col = colorScheme.colorPrimary;
				break;
			case R.color.color_primary_contrast:
			case R.color.color_primary_contrast_reference:
				col = colorScheme.statusBarColor;
				break;
			case R.color.color_accent_dark:
			case R.color.color_accent_dark_reference:
				col = colorScheme.colorAccentTint;
				break;
			case R.color.color_accent:
			case R.color.color_accent_reference:
				col = colorScheme.colorAccent;
				break;
			case R.color.color_accent_alpha:
			case R.color.color_accent_alpha_reference:
				col = colorScheme.colorAccentAlpha;
				break;
			// A missing id is logged and returns 0 (fully transparent) instead of throwing.
			default:
				try {
					if (Utils.isM()) {
						col = super.getColor(id, theme);
					} else {
						col = super.getColor(id);
					}
				} catch (NotFoundException e) {
					SELog.e(e);
					col = 0;
				}
				break;
		}

		return col;
	}

	@Override
	public Drawable getDrawable(int id) throws NotFoundException {
		return getDrawable(id, null);
	}

	@Override
	public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
		Drawable dr;

		// Each override call creates a new ColorDrawable. A missing resource is logged and yields
		// null.
		try {
			switch (id) {
				case R.color.background_material_light:
				case R.color.color_background_light:
					dr = new ColorDrawable(colorScheme.colorBackgroundLight);
					break;
				case R.color.background_material_light_lighter:
				case R.color.color_background_light_lighter:
					dr = new ColorDrawable(colorScheme.colorBackgroundLightTint);
					break;
				case R.color.background_material_light_darker:
				case R.color.color_background_light_darker:
					dr = new ColorDrawable(colorScheme.colorBackgroundLightShade);
					break;
				case R.color.background_material_dark:
				case R.color.color_background_dark:
					dr = new ColorDrawable(colorScheme.colorBackgroundDark);
					break;
				case R.color.background_material_dark_lighter:
				case R.color.color_background_dark_lighter:
					dr = new ColorDrawable(colorScheme.colorBackgroundDarkTint);
					break;
				case R.color.background_material_dark_darker:
				case R.color.color_background_dark_darker:
					dr = new ColorDrawable(colorScheme.colorBackgroundDarkShade);
					break;
				default:
					if (Utils.isLollipop()) {
						dr = super.getDrawable(id, theme);
					} else {
						dr = super.getDrawable(id);
					}
					break;
			}
		} catch (NotFoundException e) {
			SELog.e(e);
			dr = null;
		}

		return dr;
	}

	public static int getMainColor() {
		return get().colorScheme.getColorPrimary();
	}

	public static int getAccentColor() {
		return get().colorScheme.getColorAccent();
	}

	public static int getAccentColorDark() {
		return get().colorScheme.colorAccentTint;
	}

	public static int getMainColorDark() {
		return get().colorScheme.colorPrimaryDark;
	}

	/**
	 * Before Lollipop, a darker color is derived by taking 90% of the primary's value, so value
	 * 1.0 becomes 0.9.
	 */
	public static int getStatusBarColor() {
		if (Utils.isLollipop()) {
			return getMainColorDark();
		} else {
			return adjustColor(getMainColor(), 0.9f, 1f);
		}
	}

	/**
	 * Replaces any existing alpha with 0x80; for example, 0xFF2196F3 becomes 0x802196F3.
	 */
	public static int getColorWithAlpha(int clr) {
		return (0x80 << 24) | (clr & 0xFFFFFF);
	}

	/**
	 * Same as above but with alpha 0x40, about 25% opacity.
	 */
	public static int getColorWithStrongAlpha(int clr) {
		return (0x40 << 24) | (clr & 0xFFFFFF);
	}

	public static int getMainColorWithLightAlpha() {
		return (0x80 << 24) | (getMainColor() & 0xFFFFFF);
	}

	/**
	 * Light themes always use alpha 0x40. Dark themes use 0x80 when the contrast color's HSV value
	 * is below 0.5 and 0x40 otherwise; a value of 0.3 gives 0x80.
	 */
	public static int getContrastWithAlpha(Context context) {
		int alpha;
		boolean isLight = isCurrentThemeLight(context);
		int main = get().getColor(R.color.color_primary_contrast);

		if (isLight) {
			alpha = getColorWithStrongAlpha(main);
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(main, hsv);
			if (hsv[2] < 0.5f) {
				alpha = (0x80 << 24);
			} else {
				alpha = (0x40 << 24);
			}

			alpha = alpha | (main & 0xFFFFFF);
		}

		return alpha;
	}

	public static boolean isCurrentThemeLight(Context context) {
		final TypedValue typedValue = new TypedValue();
		// True only when the attribute resolves and its data is nonzero.
		return context.getTheme().resolveAttribute(R.attr.isLightTheme, typedValue, true) && typedValue.data != 0;
	}

	/**
	 * Returns 0 when the attribute does not resolve, since resourceId keeps its default.
	 */
	public static int getResourceId(Context c, int attr) {
		final TypedValue typedValue = new TypedValue();
		c.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}

	public static Drawable getDrawableFromTheme(int attr) {
		return get().getDrawable(getCurrentThemeAttributeResourceId(attr));
	}

	public static int getColorFromTheme(int attr) {
		return get().getColor(getCurrentThemeAttributeResourceId(attr));
	}

	/**
	 * If the resolved id is one of the overridden ones, the scheme color is returned; otherwise
	 * the inherited lookup runs and a failure yields 0.
	 */
	public static int getBackgroundColor() {
		int id = getCurrentThemeAttributeResourceId(android.R.attr.windowBackground);
		return get().getColor(id);
	}

	public static int getDarkerBackgroundColor() {
		int id = getCurrentThemeAttributeResourceId(R.attr.windowBackgroundDarker);
		return get().getColor(id);
	}

	public static boolean isCurrentThemeColorful() {
		int id = getCurrentThemeResourceId();
		return id == R.style.Theme_SE_Light_Colored || id == R.style.Theme_SE_Dark_Colored;
	}

	public static boolean isCurrentThemeTranslucent() {
		return getCurrentThemeResourceId() == R.style.Theme_SE_Light_Translucent;
	}

	public static int getCurrentThemeResourceId() {
		int index = get().themeIndex;

		// indices past the fixed themes select automatic day/night switching
		if (index >= THEMES.length) {
			if (SunGraph.isDaylight()) {
				index = 0;
			} else {
				// At night index 3 becomes 1 and index 4 becomes 2; in daylight both become 0.
				index = index - 2;
			}
		}

		return THEMES[index];
	}

	public static int getNoActionbarTheme() {
		return getCurrentThemeAttributeResourceId(R.attr.noActionbarTheme);
	}

	public static int getDialogTheme() {
		return getCurrentThemeAttributeResourceId(R.attr.dialogTheme);
	}

	/**
	 * Reads the attribute from the current theme's style through the app theme and returns 0 when
	 * it is not set. The TypedArray is recycled before returning so that it is released.
	 */
	public static int getCurrentThemeAttributeResourceId(int attr) {
		int id = getCurrentThemeResourceId();

		Theme theme = SEApp.get().getTheme();
		TypedArray ta = theme.obtainStyledAttributes(id, new int[]{attr});
		int aid = ta.getResourceId(0, 0);
		ta.recycle();
		return aid;
	}

	/**
	 * Matches the range that getCurrentThemeResourceId treats as automatic day/night switching.
	 */
	public static boolean isAutoThemeSwitcherEnabled() {
		return get().themeIndex >= THEMES.length;
	}
}
