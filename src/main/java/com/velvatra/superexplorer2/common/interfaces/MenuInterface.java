package com.velvatra.superexplorer2.common.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.velvatra.superexplorer2.R;

/**
 * An entry shown in menus and the drawer: id, label and an icon for a light or dark background.
 */
public interface MenuInterface {

	long getId();

	CharSequence getLabel();

	Drawable getIcon(Variant variant);

	/**
	 * LIGHT asks for an icon drawn on a light theme (grey), DARK for one on a dark theme (white).
	 */
	enum Variant {
		LIGHT, DARK;

		/**
		 * The variant of the context's theme.
		 */
		public static Variant getThemeVariant(Context context) {
			return getThemeVariant(context, false);
		}

		/**
		 * The variant of the context's theme (its isLightTheme attribute); defaultLight decides
		 * when the theme does not define the attribute.
		 */
		public static Variant getThemeVariant(Context context, boolean defaultLight) {
			final TypedValue value = new TypedValue();
			boolean light;
			if (context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true)) {
				light = value.data != 0;
			} else {
				light = defaultLight;
			}
			return light ? LIGHT : DARK;
		}

		public Variant reverse() {
			return this == LIGHT ? DARK : LIGHT;
		}
	}
}
