package com.velvatra.superexplorer2.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.WindowManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.SEResources;

/**
 * Class with resources-related utility methods
 */
public class ResUtils {

	/**
	 * Gets the real window size of the screen
	 */
	public static Point getRealWindowSize() {
		WindowManager wm = (WindowManager) SEApp.get().getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		Display d = wm.getDefaultDisplay();

		// getRealSize exists from API 17. Older versions read the raw size through reflection on
		// the display's getRawWidth and getRawHeight.
		if (Build.VERSION.SDK_INT >= 17) {
			d.getRealSize(p);

		} else {
			p.x = (Integer) Reflection.call(d, "getRawWidth");
			p.y = (Integer) Reflection.call(d, "getRawHeight");
		}

		return p;
	}

	/**
	 * Gets the window size of the screen. This may differ from {@link #getRealWindowSize()}
	 */
	public static Point getWindowSize() {
		WindowManager wm = (WindowManager) SEApp.get().getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		// This size can be smaller than getRealWindowSize() because areas used by system
		// decorations may be left out.
		wm.getDefaultDisplay().getSize(p);

		return p;
	}

	/**
	 * Gets height of the notification bar, in pixels
	 * 
	 * @see {@link #convertDpToPx(int)}
	 */
	public static int getStatusBarHeight() {
		// A fixed 25dp that is not read from the system. For example, at density 2.0 it gives
		// 50px.
		return convertDpToPx(25);
	}

	/**
	 * Converts device independent units (DP) to device pixels
	 */
	public static int convertDpToPx(int dp) {
		return convertDpToPx(SEApp.getRes(), dp);
	}

	/**
	 * Converts scaled pixels (SP) to device dependent pixels
	 */
	public static int convertSpToPx(int sp) {
		return convertSpToPx(SEApp.getRes(), sp);
	}

	/**
	 * Converts device independent units (DP) to device pixels
	 */
	public static int convertDpToPx(Resources res, int dp) {
		// Rounded to the nearest pixel. For example, 10dp at density 1.5 gives 15, and 3dp at 1.5
		// gives 4.5, which rounds to 5.
		return Math.round(dp * res.getDisplayMetrics().density);
	}

	/**
	 * Converts scaled pixels (SP) to device dependent pixels
	 */
	public static int convertSpToPx(Resources res, int sp) {
		// scaledDensity includes the user's font scale. For example, 14sp with scaledDensity 2.3
		// gives 32.2, which rounds to 32.
		return Math.round(sp * res.getDisplayMetrics().scaledDensity);
	}

	/**
	 * Gets string from resources with the given id
	 */
	public static String getString(int id) {
		return SEApp.getRes().getString(id);
	}

	/**
	 * Gets string from formatted resources with the given id
	 */
	public static String getString(int id, Object... args) {
		return SEApp.getRes().getString(id, args);
	}

	/**
	 * Gets plural string from resources with the given id
	 */
	public static String getQuantity(int id, int count) {
		// The count is passed twice: once to pick the plural form, and once as the format argument
		// for the count placeholder.
		return SEResources.get().getQuantityString(id, count, count);
	}

	/**
	 * Creates plural aware string by formatting a plural-aware formatter (e.g. "Copied %d"), using the given plural
	 * resource id to format the plural in it
	 */
	public static String formatQuantityAwareString(int formatterId, int pluralId, int count) {
		String plural = getQuantity(pluralId, count);
		// The same count picks the formatter's plural form, and the already formatted plural text
		// is passed in as its argument.
		return SEResources.get().getQuantityString(formatterId, count, plural);
	}

	/**
	 * Creates a string by formatting a non-plural-aware formatter (e.g. "Found %s"), using the given plural resource id
	 * to format the plural in it
	 */
	public static String formatStringAndQuantity(int formatterId, int pluralId, int count) {
		return getString(formatterId, getQuantity(pluralId, count));
	}

	/**
	 * Creates a non-plural aware string for x folders and y files (e.g. "0 folders and 5 files"), formatting the given
	 * resource id with the folders and files counts
	 * 
	 * @param folders
	 *            Folders count
	 * @param files
	 *            Files count
	 */
	public static String getFoldersAndFilesString(int id, int folders, int files) {
		String filesString = getQuantity(R.plurals.files_count, files);
		String foldersAndFilesString = getQuantity(R.plurals.folders_count, folders);
		// x_and_y receives the folders text first and the files text second, whatever order they
		// were built in.
		foldersAndFilesString = getString(R.string.x_and_y, foldersAndFilesString, filesString);

		return getString(id, foldersAndFilesString);
	}

	/**
	 * Creates a plural aware string for x folders and y files (e.g. "0 folders and 1 file"), using the given plural
	 * resource id to format the folders and files plurals in it
	 * 
	 * @param folders
	 *            Folders count
	 * @param files
	 *            Files count
	 */
	public static String getFoldersAndFilesQuantityString(int id, int folders, int files) {
		String filesString = getQuantity(R.plurals.files_count, files);
		String foldersAndFilesString = getQuantity(R.plurals.folders_count, folders);
		foldersAndFilesString = getString(R.string.x_and_y, foldersAndFilesString, filesString);

		// The quantity is fixed at 10, so the chosen form never depends on the folder or file
		// counts.
		return SEResources.get().getQuantityString(id, 10, foldersAndFilesString);
	}

	/**
	 * Creates colored string. Same as calling {@link #getColoredString(CharSequence, int)} with the given text
	 * 
	 * @param textId
	 *            Text resource identifier
	 * @param colorId
	 *            Color resource identifier
	 */
	public static CharSequence getColoredString(int textId, int colorId) {
		return getColoredString(SEApp.getRes().getText(textId), colorId);
	}

	/**
	 * Creates a colored string
	 * 
	 * @param text
	 *            Text to color
	 * @param colorId
	 *            Color resource identifier
	 * @return Colored string
	 */
	public static CharSequence getColoredString(CharSequence text, int colorId) {
		Resources res = SEApp.getRes();

		Spannable coloredString = new SpannableString(text);
		// The span covers the whole text. With the exclusive flags, text inserted at either end is
		// not colored.
		coloredString.setSpan(new ForegroundColorSpan(res.getColor(colorId)), 0, coloredString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return coloredString;
	}

	public static CharSequence span(String text, String spanText, int colorId) {
		Resources res = SEApp.getRes();

		Spannable coloredString = new SpannableString(text);
		// Only the first occurrence is colored. If spanText is missing, the coloring starts at
		// index 0 and covers spanText's length.
		int index = Math.max(0, text.indexOf(spanText));

		coloredString.setSpan(new ForegroundColorSpan(res.getColor(colorId)), index, spanText.length() + index,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return coloredString;
	}

	public static Rect getDrawablePadding(Drawable drawable) {
		Rect padding = new Rect();
		// The rect is filled in by the drawable; it stays zero on every side when the drawable
		// reports no padding.
		drawable.getPadding(padding);

		return padding;
	}

}
