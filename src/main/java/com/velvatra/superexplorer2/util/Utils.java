/*
 * Static helpers for the file explorer: device and platform checks, path and file-name string
 * handling, formatting of sizes, times and percentages, stream copying, comparing, reading and
 * hashing, turning content, file and web URIs into SEFile objects, and building launcher-shortcut
 * and wallpaper-crop intents. Shared static state is kept without locks: date and number
 * formatters are built once in the static initializer, the charset map is filled lazily, and the
 * unique ID and the UID are cached. The path helpers build on one another, since buildPathFromLink
 * uses getParentPath and appendPathSegment. The stream helpers lead into copyStream and
 * closeStream, and by default they close the streams they are given.
 */
package com.velvatra.superexplorer2.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.exceptions.UniqueIdException;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.StreamFile;
import com.velvatra.superexplorer2.filesystem.UrlFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.encoding.CharsetDetector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/*
	 Whether we are on a phone or a tablet, judged by the screen size class.
	 */
	public enum DeviceType {
		PHONE, TABLET
	}

	/**
	 * Used by formatDate and formatHour; built once when the class loads, using the default locale
	 * at that moment.
	 */
	public static final java.text.DateFormat sDateFormatter = SimpleDateFormat.getDateInstance();
	public static final java.text.DateFormat sTimeFormatter = SimpleDateFormat.getTimeInstance();
	/**
	 * Not final because the static initializer picks its pattern from the 24-hour setting and the
	 * API level.
	 */
	public static java.text.DateFormat sDateTimeFormatter;

	/**
	 * Full date and time with milliseconds and a numeric zone offset such as +0100.
	 */
	public static SimpleDateFormat sStandardDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Groups digits in threes with a space, and is set in the static initializer;
	 * formatBytes(1234567) gives "1 234 567".
	 */
	private static DecimalFormat sDecimalFormat;

	/**
	 * Registered charsets by name, kept in the sorted order of Charset.availableCharsets(); null
	 * until the first getAvailableCharsets call fills it.
	 */
	private static Map<String, Charset> sCharsets;

	private static Pattern ipMatcher =
		Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

	/**
	 * A trailing "-" followed by one or more digits; group() returns the whole suffix, such as
	 * "-12", for incrementFileName.
	 */
	private static Pattern numberFinder = Pattern.compile("\\-(\\d)+$");
	/**
	 * Runs of two or more slashes, which appendPathSegment collapses to one.
	 */
	private static Pattern slashFinder = Pattern.compile("/{2,}");

	/**
	 * Cache for getUniqueId; it stays null until a call succeeds.
	 */
	private static String sUniqueId;
	/**
	 * Cache for getUnixUID; 0 means not yet looked up, so a failed lookup is tried again on the
	 * next call.
	 */
	private static int sUID;

	public static final Pattern whitespace = Pattern.compile("\\s+");
	
	 /**
	  * Reads the screen-size bucket from the app's configuration: large and xlarge count as a
	  * tablet, and every other bucket, including undefined, counts as a phone. isTablet differs
	  * because it measures pixels instead of reading the size class.
	  */
	 public static DeviceType getDeviceType() {

		final int screenSize = SEApp.getRes().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
          switch (screenSize) {
              case Configuration.SCREENLAYOUT_SIZE_LARGE:
              case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                   return DeviceType.TABLET;

              default:
                   return DeviceType.PHONE;
          }
	}
	
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isM() {
		// The codename check lets preview builds named "MNC" count as well.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || "MNC".equals(Build.VERSION.CODENAME);
	}

	/**
	 * 24 is the Nougat API level; the codename check covers preview builds.
	 */
	public static boolean isNougat(){
		return Build.VERSION.SDK_INT >= 24 || "N".equals(Build.VERSION.CODENAME);
	}

	/**
	 * Measures the whole display in density-independent pixels and reports a tablet when the
	 * shorter side is at least 600dp. For example, 1200x1920 px at density 2.0 gives 600x960 dp,
	 * the minimum is 600, and the result is true.
	 */
	public static boolean isTablet(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();

		float density  = activity.getResources().getDisplayMetrics().density;

		int width;
		int height;
		// On API 17 and later, getRealMetrics gives the full panel size, without subtracting
		// system decorations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);

			width = realMetrics.widthPixels;
			height = realMetrics.heightPixels;
		} else {
			// Below API 17, getRawWidth and getRawHeight are called through reflection; if they
			// are missing or throw, the regular display size is used instead.
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");

				width  = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				width = display.getWidth();
				height = display.getHeight();
			}
		}

		float dpWidth  = width / density;
		float dpHeight = height / density;

		// The shorter side decides, so rotating the device does not change the result.
		int maxDp = (int) Math.min(dpWidth, dpHeight);

		return maxDp >= 600;
	}

	public static boolean isStringEmpty(CharSequence string) {
		return string == null || string.length() == 0;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager =
			(ConnectivityManager) SEApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Equality that accepts null: two nulls are equal, a single null is unequal, and otherwise
	 * obj1.equals(obj2) decides.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		if (obj1 != null && obj2 != null) {
			return obj1.equals(obj2);
		} else {
			return obj1 == null && obj2 == null;
		}
	}

	/**
	 * When second is null this returns first itself, not a copy. Otherwise it returns a new array
	 * of first's runtime type holding both, with first's elements first. A null first throws.
	 */
	public static <T> T[] concat(T[] first, T[] second) {
		T[] result = first;
		if (second != null) {
			result = Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, result, first.length, second.length);
		}
		return result;
	}

	public static String getExtension(SEFile file) {
		return getExtension(file.getName(), file.isDirectory());
	}

	/**
	 * Returns the lower-cased text after the last dot. It returns "" for directories, empty names,
	 * names with no dot and names whose only dot is the first character, so "a.TAR.GZ" gives "gz"
	 * and ".nomedia" gives "". A trailing dot, as in "file.", also gives "".
	 */
	public static String getExtension(String name, boolean isDir) {
		String extension;

		if (isDir || name == null || name.length() == 0) {
			extension = "";
		} else {
			int lastPoint = name.lastIndexOf('.');
			if (lastPoint <= 0) {
				extension = "";
			} else {
				extension = name.substring(lastPoint + 1).toLowerCase(Locale.ROOT);
			}
		}

		return extension;
	}

	public static String cutExtension(SEFile file) {
		return cutExtension(file.getName());
	}

	/**
	 * Removes everything from the last dot on, so "photo.jpg" becomes "photo". A leading dot or no
	 * dot leaves the name unchanged, so ".hidden" stays as it is. A null name throws.
	 */
	public static String cutExtension(String name) {
		int lastPoint = name.lastIndexOf('.');
		if (lastPoint <= 0) {
			return name;
		}
		return name.substring(0, lastPoint);
	}

	/**
	 * True when path is dir itself or lies under it: a string prefix test that ends at a path
	 * separator, so "/s/in" holds "/s/in/a" but not "/s/inside", and "/" holds every path.
	 */
	public static boolean isSameOrUnder(String path, String dir) {
		return path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/");
	}

	/**
	 * Resolves a link target against base. A target starting with ".." climbs one parent for each
	 * ".." segment and then appends the other segments, so base "/a/b" with "../c" gives "/a/c". A
	 * target starting with "/" is absolute and is returned as is. Any other target is appended to
	 * base.
	 */
	public static String buildPathFromLink(String base, String path) {
		if (path.startsWith("..")) {	//  link is to parent dir
			String[] parts = path.split("/");
			StringBuilder builder = new StringBuilder();
			for (String s : parts) {
				if (equals(s, "..")) {
					base = Utils.getParentPath(base);
				} else {
					if (builder.length() == 0) {
						builder.append(base);
					}
					builder.append("/").append(s);
				}
			}
			// If every segment was "..", nothing was appended, so the climbed base is the answer:
			// "/a/b" with "../.." gives "/".
			return builder.length() == 0 ? base : builder.toString();
		} else if (path.indexOf('/') == 0) {
			return path;
		} else {
			return appendPathSegment(base, path);
		}
	}

	/**
	 * Returns null for null, for paths shorter than two characters (so for "/" itself) and for
	 * paths with no delimiter. One trailing delimiter is ignored. "/a/b/" gives "/a", "/a" gives
	 * "/" because its only delimiter is at index 0, and "a/b" gives "a".
	 */
	public static String getParentPath(String path, char delimiter) {
		if (path == null || path.length() < 2) {
			return null;
		}

		if (path.charAt(path.length() - 1) == delimiter) {
			path = path.substring(0, path.length() - 1);
		}

		int index = path.lastIndexOf(delimiter);
		if (index != -1) {
			if (index == 0) {
				return String.valueOf(delimiter);
			} else {
				return path.substring(0, index);
			}
		} else {
			return null;
		}
	}

	public static String getParentPath(String path){
		return getParentPath(path, '/');
	}

	/**
	 * Returns the segment after the last '/', ignoring one trailing slash: "/a/b/" gives "b" and
	 * "name" gives "name". Null or one-character input gives "", so both "/" and "x" give "".
	 */
	public static String getNameFromPath(String path){
		if (path != null && path.length() >= 2) {
			if (path.endsWith("/")){
				path = path.substring(0,path.length() - 1);
			}

			int index = path.lastIndexOf('/');
			if (index != -1) {
				return path.substring(index + 1);
			}
		} else {
			return "";
		}
		return path;
	}

	/**
	 * An empty base becomes "/". The segment is joined with "/", and any run of slashes is then
	 * collapsed, so ("/a/", "/b") gives "/a/b" and ("", "x") gives "/x". A null or empty segment
	 * leaves the base as it is.
	 */
	public static String appendPathSegment(String path, String newSegment) {
		if (isStringEmpty(path)) {
			path = "/";
		}
		if (!isStringEmpty(newSegment)) {
			path += "/" + newSegment;
			Matcher matcher = slashFinder.matcher(path);
			path = matcher.replaceAll("/");
		}
		return path;
	}

	/**
	 * Returns -1, 0 or 1, the same as Long.compare.
	 */
	public static int compare(long a, long b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}

	public static int compare(int a, int b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}

	static {
		// Runs once when the class loads. It needs the context from SEApp.get() to be available
		// then, because the 24-hour setting is read from it.
		String pattern;
		if (DateFormat.is24HourFormat(SEApp.get())) {
			pattern = "dd MMM yyyy HH:mm:ss";
		} else {
			pattern = "dd MMM yyyy hh:mm:ss a";
		}

		// From API 18, getBestDateTimePattern reorders the skeleton for the default locale. Older
		// versions use the locale's default date-time instance, and the 24-hour choice above is
		// not applied to them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
			sDateTimeFormatter = new SimpleDateFormat(pattern);
		} else {
			sDateTimeFormatter = SimpleDateFormat.getDateTimeInstance();
		}

		// The grouping separator is a space whatever the locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		sDecimalFormat = new DecimalFormat("#,###", symbols);
	}

	/**
	 * Truncates toward zero to n decimals; it does not round. approx(3.789, 2) gives 378 / 100 =
	 * 3.78, and approx(-1.25, 1) gives -1.2. A scaled value outside the int range saturates in the
	 * cast.
	 */
	public static float approx(double num, int n) {
		double a = Math.pow(10, n);
		int x = (int) (num * a);
		return (float) (x / a);
	}

	public static String formatItemCount(int count) {
		return ResUtils.getQuantity(R.plurals.item_count, count);
	}

	public static String formatBytes(long num) {
		return sDecimalFormat.format(num);
	}

	/**
	 * Uses binary units with two decimals in the default locale: 1536 gives "1.50 KB" and 1048576
	 * gives "1.00 MB". Negative sizes give "", and Long.MAX_VALUE is shown as an infinity sign.
	 * The GB divisor 1024*1024*1024 still fits in an int.
	 */
	public static String formatSize(long bytes) {
		if (bytes < 0) {
			return "";
		} else if (bytes == Long.MAX_VALUE) {
			return "∞";
		} else if (bytes < 1024) {
			return String.format("%d B", bytes);
		} else if (bytes < 1048576) {
			return String.format("%.2f KB", (double) bytes / 1024);
		} else if (bytes < 1073741824) {
			return String.format("%.2f MB", (double) bytes / (1048576));
		} else if (bytes < 1099511627776L) {
			return String.format("%.2f GB", (double) bytes / (1024 * 1024 * 1024));
		} else {
			return String.format("%.2f TB", (double) bytes / (1024L * 1024 * 1024 * 1024));
		}
	}

	/**
	 * Uses decimal units. approx with 0 decimals truncates, and converting the float to a string
	 * then adds ".0", so 128000 gives "128.0 kb/s" and 1500000 gives "1.0 Mb/s".
	 */
	public static String formatBitrate(long bitrate) {
		if (bitrate < 0) {
			return "";
		} else if (bitrate < 1000L) {
			return bitrate + " b/s";
		} else if (bitrate < 1000000L) {
			return approx(bitrate / 1000.0, 0) + " kb/s";
		} else if (bitrate < 1000000000L) {
			return approx(bitrate / 1000000.0, 0) + " Mb/s";
		} else {
			return approx(bitrate / 1000000000.0, 0) + " Gb/s";
		}
	}

	/**
	 * Turns seconds into "Xh Ym Zs". Hours and minutes are left out when they are zero, and
	 * seconds are always shown: 3725 gives "1h 2m 5s", 60 gives "1m 0s", and a negative value
	 * gives "0s".
	 */
	public static String formatTime(int timeValue) {
		if (timeValue < 0) {
			timeValue = 0;
		}
		int h = timeValue / 3600;
		int m = (timeValue - h * 3600) / 60;
		int s = (timeValue - h * 3600 - m * 60);
		StringBuffer buff = new StringBuffer();
		if (h > 0) {
			buff.append(h);
			buff.append("h ");
		}
		if (m > 0) {
			buff.append(m);
			buff.append("m ");
		}
		buff.append(s);
		buff.append('s');
		return buff.toString();
	}

	/**
	 * Turns seconds into a clock-style "m:ss" or "h:mm:ss": 65 gives "1:05" and 3725 gives
	 * "1:02:05". Minutes get a leading zero only when hours are shown.
	 */
	public static String formatPlayerTime(int timeValue) {
		int h = timeValue / 3600;
		int m = (timeValue - h * 3600) / 60;
		int s = (timeValue - h * 3600 - m * 60);
		StringBuffer buff = new StringBuffer();
		if (h > 0) {
			buff.append(h);
			buff.append(":");
		}
		if (m < 10 && h > 0) {
			buff.append('0');
		}
		buff.append(m);
		buff.append(":");
		if (s < 10) {
			buff.append('0');
		}
		buff.append(s);

		return buff.toString();
	}

	/**
	 * A time of 0 or less, at or before the epoch, is shown as "N/A".
	 */
	public static String formatDateTime(long time) {
		if (time <= 0) {
			return "N/A";
		} else {
			return sDateTimeFormatter.format(time);
		}
	}

	public static String formatDate(long time, java.text.DateFormat formatter) {
		if (time <= 0) {
			return "N/A";
		} else {
			return formatter.format(time);
		}
	}

	public static String formatDate(long time) {
		return formatDate(time, sDateFormatter);
	}

	public static String formatHour(long time) {
		return formatDate(time, sTimeFormatter);
	}

	public static long getTimestamp(Date date) {
		return date == null ? 0 : date.getTime();
	}

	/**
	 * Multiplies in float before dividing so that small ratios are not lost to integer division:
	 * (1, 3) gives 33.
	 */
	public static int getPercent(int value, int max) {
		return (int) (100.0f * value / max);
	}

	/**
	 * Same as the int version, except that a max of zero gives 0.
	 */
	public static int getPercent(long value, long max) {
		if (max == 0) {
			return 0;
		}

		return (int) (100.0f * value / max);
	}

	/**
	 * Returns a fraction from 0 to 1, not a percentage, and 0 when max is zero.
	 */
	public static float getPercentFloat(long value, long max) {
		if (max == 0) {
			return 0.0f;
		}
		return 1.0f * value / max;
	}

	/**
	 * Any non-zero share below one percent shows "<1%" instead of rounding down to "0%". Otherwise
	 * the percentage is truncated, so 995 of 1000 gives "99%".
	 */
	public static String formatPercent(long value, long max) {
		float percent = getPercentFloat(value, max);
		if (percent == 0) {
			return "0%";
		} else if (percent < 0.01f) {
			return "<1%";
		} else {
			return String.format("%d%%", (int) (percent * 100));
		}
	}

	/**
	 * Raises a trailing "-N" counter by one, or adds "-1" when there is none: "report-2" gives
	 * "report-3" and "report" gives "report-1". If the digits overflow an int, parsing fails and
	 * "-1" is appended to the whole name, so "a-99999999999" gives "a-99999999999-1".
	 */
	public static String incrementFileName(String name) {
		String result;

		Matcher matcher = numberFinder.matcher(name);
		if (matcher.find()) {
			String number = matcher.group();
			try {
				int value = Integer.parseInt(number.substring(1));
				result = matcher.replaceFirst(String.format("-%d", ++value));
			} catch (Exception e) {
				result = String.format("%s-%d", name, 1);
			}
		} else {
			result = String.format("%s-%d", name, 1);
		}

		return result;
	}

	/**
	 * A single file gives its own name without the extension. Several files give the last segment
	 * of the first file's parent path. An empty collection throws from iterator().next().
	 */
	public static String getCommonName(Collection<SEFile> files) {
		SEFile first = files.iterator().next();

		String result;
		if (files.size() == 1) {
			String ext = getExtension(first);
			if (Utils.isStringEmpty(ext)) {
				result = first.getName();
			} else {
				// Removes the extension and its dot by length alone, so the stem keeps its
				// original case even though getExtension lower-cases the extension.
				result = first.getName().substring(0, first.getName().length() - ext.length() - 1);
			}
		} else {
			 result = getNameFromPath(first.getParentPath());
		}

		return result;
	}

	/**
	 * If the output cannot be opened, the input that is already open is closed before the error is
	 * passed on. After that, copyStream closes both streams itself.
	 */
	public static void copyFile(String source, String destination) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out;
		try {
			out = new FileOutputStream(destination);
		} catch (IOException e) {
			closeStream(in);
			throw e;
		}

		copyStream(in, out);
	}

	/**
	 * Reads both streams in 32 KB chunks and compares the buffers. It stops at the first differing
	 * chunk, at the end of either stream, or at a short read, where equal read counts decide. Both
	 * streams are closed in finally, and an interrupted thread ends the loop with
	 * InterruptedIOException.
	 */
	public static boolean compareStreams(InputStream stream1, InputStream stream2) throws IOException {
		try {
			final int bufferSize = 32 * 1024;

			byte[] b1 = new byte[bufferSize];
			byte[] b2 = new byte[bufferSize];

			int sizeInput1;
			int sizeInput2 = 0;
			while (true) {
				sizeInput1 = stream1.read(b1);
				// When the first stream ends, one more read of the second shows whether it ended
				// too; -1 from both means the lengths are equal.
				if (sizeInput1 <= 0) {
					sizeInput2 = stream2.read(b2);
					break;
				}
				sizeInput2 = stream2.read(b2);
				if (sizeInput2 <= 0) {
					break;
				}

				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException();
				}

				if (!Arrays.equals(b1, b2)) {
					return false;
				}

				if (sizeInput1 < b1.length || sizeInput2 < b2.length) {
					return sizeInput1 == sizeInput2;
				}
			}

			return sizeInput1 == sizeInput2;
		} finally {
			closeStream(stream1);
			closeStream(stream2);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStream(in, out, true);
	}

	/**
	 * Copies in 32 KB chunks and flushes after each write, until read returns 0 or -1. With
	 * closeStreams set, the output is closed first and the input second, in finally, so this
	 * happens even when the copy throws.
	 */
	public static void copyStream(InputStream in, OutputStream out, boolean closeStreams) throws IOException {
		try {
			final int bufferSize = 32 * 1024;

			byte[] b = new byte[bufferSize];
			while (true) {
				int size = in.read(b);
				if (size <= 0) {
					break;
				}

				// Checked after every read, so a cancelled worker thread stops within one chunk;
				// the interrupt flag stays set.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException();
				}

				out.write(b, 0, size);
				out.flush();
			}
		} finally {
			if (closeStreams) {
				if (out != null){
					out.close();
				}
				if (in != null){
					in.close();	
				}
			}
		}
	}

	/**
	 * Closes quietly: a null stream or a failed close is only logged, so a call in a finally block
	 * does not replace an exception already being thrown.
	 */
	public static void closeStream(InputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			} else {
				SELog.i("Output stream is null");
			}
		} catch (IOException e) {
			SELog.i(e);
		}
	}

	public static void closeStream(OutputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			} else {
				SELog.i("Output stream is null");
			}
		} catch (IOException e) {
			SELog.i(e);
		}
	}

	/**
	 * Unlike the stream versions, a null file is skipped without writing to the log.
	 */
	public static void closeStream(RandomAccessFile stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			SELog.i(e);
		}
	}

	/**
	 * Like closeStream, except that a failed close is passed on; null is ignored.
	 */
	public static void closeStreamOrThrow(InputStream stream) throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	public static void closeStreamOrThrow(OutputStream stream) throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	/**
	 * Tries to close both streams even when the first close fails. When both fail, the output's
	 * exception is the one thrown.
	 */
	public static void closeChannel(InputStream in, OutputStream out) throws IOException {
		IOException toThrow = null;
		try {
			closeStreamOrThrow(in);
		} catch (IOException e) {
			toThrow = e;
		}
		try {
			closeStreamOrThrow(out);
		} catch (IOException e) {
			toThrow = e;
		}
		if (toThrow != null) {
			throw toThrow;
		}
    }

	/**
	 * FileReader decodes the file with the platform default charset, and readStream does the same
	 * through InputStreamReader.
	 */
	public static String readFile(String path) throws IOException {
		return readToString(new BufferedReader(new FileReader(path)));
	}

	public static String readStream(InputStream stream) throws IOException {
		return readToString(new BufferedReader(new InputStreamReader(stream)));
	}

	/**
	 * Reads the whole content into memory and closes the reader in finally, including when a read
	 * fails.
	 */
	public static String readToString(Reader reader) throws IOException {
		try {
			final int bufferSize = 32 * 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder sb = new StringBuilder();

			while (true) {
				int size = reader.read(buffer);
				if (size <= 0) {
					break;
				}
	
				sb.append(buffer, 0, size);
			}
	
			return sb.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public static String readHTMLStream(InputStream stream, String type, String charset) throws IOException, SEException {
		LocalFile tempFile = null;

		Reader reader = null;
		try {
			if (charset == null) {
				if (type != null && type.startsWith("text")) {
					CharsetDetector detector = new CharsetDetector(null);
					InputStream in = detector.filterStream(stream);
					LocalFile temp = TempManager.getInstance().downloadSync(in);
					tempFile = temp;
					// The temp file is opened again because the detector's filtered stream has
					// already been used up by the download.
					stream = new FileInputStream(temp.getFile());
					charset = detector.getDetectedCharsetName();
				} else {
					charset = "UTF-8";
				}
			}

			reader = new InputStreamReader(stream, charset);
			final int bufferSize = 32 * 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder sb = new StringBuilder();

			while (true) {
				int size = reader.read(buffer);
				if (size <= 0) {
					break;
				}

				sb.append(buffer, 0, size);
			}

			String html = sb.toString();

			// "&" must be escaped before "<". The other order would turn the inserted "&lt;" into
			// "&amp;lt;".
			return html.replace("&", "&amp;").replace("<", "&lt;");
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (tempFile != null) {
				tempFile.getFile().delete();
			}
		}
	}

	/**
	 * Filled once with registered charsets, leaving out any whose name contains "ibm" in any case,
	 * in the alphabetical order of availableCharsets. Every call builds a new array of the names.
	 */
	public static String[] getAvailableCharsets() {
		if (sCharsets == null) {
			sCharsets = new LinkedHashMap<>();

			SortedMap<String, Charset> charsets = Charset.availableCharsets();
			for (String name : charsets.keySet()) {
				Charset charset = charsets.get(name);
				if (charset.isRegistered() && !name.toLowerCase().contains("ibm")) {
					sCharsets.put(name, charset);
				}
			}
		}

		String[] array = new String[sCharsets.size()];
		int i = 0;
		for (String key : sCharsets.keySet()) {
			array[i++] = key;
		}

		return array;
	}

	/**
	 * Linear search using each element's equals. A null element throws, while a null target never
	 * matches and gives -1.
	 */
	public static int indexOf(Object[] array, Object objects) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(objects)) {
				return i;
			}
		}
		return -1;
	}

	public static String getDefaultCharset() {
		return Charset.defaultCharset().name();
	}

	/**
	 * Sets the menu's field named mOptionalIconsVisible to true through Reflection.setField.
	 */
	public static void forceMenuIcons(Menu menu) {
		Reflection.setField(menu, "mOptionalIconsVisible", true);
	}

	/**
	 * Gives a readable name for API levels 3 to 22, except 20. Any other level gives the bare
	 * number, so 23 gives "23".
	 */
	public static String getSDKName(int sdk) {
		switch(sdk) {
			case 3:
				return "Cupcake 1.5";

			case 4:
				return "Donut 1.6";

			case 5:
				return "Eclair 2.0";

			case 6:
				return "Eclair 2.0.1";
			case 7:
				return "Eclair 2.1";

			case 8:
				return "Froyo 2.2";

			case 9:
				return "Gingerbread 2.3";

			case 10:
				return "Gingerbread 2.3.3";

			case 11:
				return "Honeycomb 3.0";

			case 12:
				return "Honeycomb 3.1";

			case 13:
				return "Honeycomb 3.2";

			case 14:
				return "ICS 4.0";

			case 15:
				return "ICS 4.0.3";

			case 16:
				return "Jelly Bean 4.1";

			case 17:
				return "Jelly Bean 4.2";

			case 18:
				return "Jelly Bean 4.3";

			case 19:
				return "KitKat 4.4";

			case 21:
				return "Lollipop 5.0";

			case 22:
				return "Lollipop 5.1";
			default:
				return String.valueOf(sdk);
		}
	}

	/**
	 * Asks a crop activity to crop the image to the wallpaper's desired minimum size, with the
	 * aspect ratio taken from the same numbers, and to set the result as the wallpaper. The data
	 * URI is the file's media store entry, which is null when the file has no row there. If no
	 * crop activity exists, a toast says so.
	 */
	public static void launchCropIntent(Activity activity, SEFile file, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(getMediaStoreUri(file), "image/*");

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		intent.putExtra("outputX", wallpaperManager.getDesiredMinimumWidth());
		intent.putExtra("outputY", wallpaperManager.getDesiredMinimumHeight());
		intent.putExtra("aspectX", wallpaperManager.getDesiredMinimumWidth());
		intent.putExtra("aspectY", wallpaperManager.getDesiredMinimumHeight());
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("setWallpaper", true);
		
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			SELog.w(e);
			Toast.makeText(activity, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the crop result. A cancelled result or a null intent is ignored. Otherwise the
	 * returned URI is resolved to a file, streamed into WallpaperManager, and the file is then
	 * removed from the media scanner. Any failure, or no URI at all, shows the unable-to-set
	 * toast.
	 */
	public static void processCropperIntent(Activity activity, Intent result, int resultCode) {
		if (result == null || resultCode != Activity.RESULT_OK) {
			return;
		}

		Uri uri = result.getData();

		// the returned intent may carry the content uri in its action,
		// so try parsing the intent action if data is null
		if (uri == null && result.getAction() != null && result.getAction().startsWith("content://")) {
			uri = Uri.parse(result.getAction());
		}

		if (uri != null) {
			try {
				SEFile file = getFileFromUri(uri, result.getType());
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
				InputStream wallpaperStream = new FileInputStream(file.getPath());
				try {
					wallpaperManager.setStream(wallpaperStream);
				} finally {
					closeStream(wallpaperStream);
				}
				Toast.makeText(activity, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
				
				// remove file from MediaScanner
				MediaScanner.getInstance().remove(file);
			} catch (Exception e) {
				SELog.w(e);
				Toast.makeText(activity, R.string.unable_to_set_the_wallpaper, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, R.string.unable_to_set_the_wallpaper, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the file with a MediaMetadataRetriever, releases it in finally, and returns null if
	 * anything throws, including an unreadable data source.
	 */
	public static String extractSimpleVideoMetadata(SEFile file) {
		String result;
		try {
			MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
			try {
				mediaMetadata.setDataSource(file.getPath());

				result = extractSimpleVideoMetadata(file, mediaMetadata);
			} finally {
				mediaMetadata.release();
			}
		} catch (Exception e) {
			SELog.e(e);

			result = null;
		}

		return result;
	}

	/**
	 * Builds "WxH | bitrate", for example "1920x1080 | 8.0 Mb/s" for 8000000 b/s. The dimensions
	 * are left out when either is missing or the width is "0". A missing or non-numeric bitrate
	 * makes parseLong throw, so only the dimensions remain, and the result can be an empty string.
	 */
	public static String extractSimpleVideoMetadata(SEFile file, MediaMetadataRetriever metadata) {
		String width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

		StringBuilder builder = new StringBuilder();
		if (width != null && height != null && !width.equals("0")) {
			builder.append(width).append("x").append(height);
		}
		try {
			String bitrateString = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			long bitrate = Long.parseLong(bitrateString);
			String formatted = formatBitrate(bitrate);

			if (builder.length() > 0) {
				builder.append(" | ");
			}
			builder.append(formatted);
		} catch (Exception ignored) {
		}

		return builder.toString();
	}

	public static String md5String(byte[] bytes) {
		return digestToHex(md5(bytes));
	}

	public static String sha512String(byte[] bytes) {
		return digestToHex(getChecksum(bytes, "SHA-512"));
	}

	public static String sha1String(byte[] bytes) {
		return digestToHex(getChecksum(bytes, "SHA-1"));
	}

	/**
	 * Reads the bytes as an unsigned big-endian number, then pads with leading zeros to two hex
	 * digits per byte, because BigInteger drops leading zeros: {0x00, 0x0f} gives "f", padded to
	 * "000f". Null in gives null out, which is what getChecksum returns when the algorithm is
	 * missing.
	 */
	public static String digestToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		BigInteger integer = new BigInteger(1, bytes);
		String hash = integer.toString(16);

		while (hash.length() < bytes.length * 2) {
			hash = "0" + hash;
		}

		return hash;
	}

	public static byte[] md5(byte[] bytes) {
		return getChecksum(bytes, "MD5");
	}

	/**
	 * Hashes the stream in 32 KB chunks and closes it in finally. An unknown algorithm or any read
	 * error returns null. An interruption raises InterruptedIOException, which the general catch
	 * also turns into null.
	 */
	public static byte[] getChecksum(InputStream stream, String algorithm) throws SEInterruptedException {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);

			final int bufferSize = 32 * 1024;
			byte[] buffer = new byte[bufferSize];

			while (true) {
				int size = stream.read(buffer);
				if (size <= 0) {
					break;
				}

				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException();
				}

				md.update(buffer, 0, size);
			}

			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			SELog.e(e);

			return digest;

		} catch (Exception e) {
			SELog.w(e);

			return digest;
		} finally {
			closeStream(stream);
		}
	}

	/**
	 * One-pass digest of an array held in memory; the result is null only when the algorithm is
	 * not available.
	 */
	public static byte[] getChecksum(byte[] bytes, String algorithm) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(bytes);

			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			SELog.e(e);
		}

		return digest;
	}

	public static int ipToInt(String ip) {
		if (isStringEmpty(ip)) {
			return 0;
		} else {
			String[] p = ip.split("\\.");
			return Integer.parseInt(p[0]) * 256 * 256 * 256 + Integer.parseInt(p[1]) * 256 * 256 + Integer.parseInt(p[2]) * 256 + Integer.parseInt(p[3]);
		}
	}

	public static String intToIp(int ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	public static boolean isIP(String str) {
		return ipMatcher.matcher(str).matches();
	}
	
	/**
	 * Builds the shortcut intent asynchronously and hands the result to a ShortcutReturn created
	 * for this context.
	 */
	public static void createShortcut(Context context, SEFile file, FileSystem fileSystem) {
		createShortcutIntent(context, file, fileSystem, new ShortcutReturn(context));
	}
	
	/**
	 * A folder gets an intent back into SolidExplorer that carries the file system id, the path
	 * and the encoded plugin identifier. A file uses the file system's own open intent. The result
	 * reaches intentReturn right away with an icon from the icon set, or, when a thumbnail can be
	 * loaded, it goes through ShortcutThumbnailCallback with the thumbnail request.
	 */
	public static void createShortcutIntent(Context context, SEFile file, FileSystem fileSystem, final AsyncReturn<Intent> intentReturn) {
		String name = file.getDisplayName();
		
		Intent intent;
		if (file.isDirectory()) {
			intent = new Intent(context, SolidExplorer.class);
			intent.setAction("com.velvatra.superexplorer2.ACTION_OPEN_SHORTCUT");
			intent.putExtra("extra_id", fileSystem.getDescriptor().getId());
			intent.putExtra("extra_path", file.getPath());
			intent.putExtra("extra_identifier", fileSystem.getDescriptor().getPluginIdentifier().encode());
			
			// Intents that differ only in extras are equal under filterEquals, so the data URI
			// keeps each folder's shortcut separate.
			intent.setData(file.uri());
		} else {
			intent = fileSystem.getOpenIntent(file);
		}

		Intent newShortcutIntent = new Intent();
		newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// A local folder that is the root of a storage is named after the storage's label instead
		// of its display name. The cast depends on isLocal meaning that the file is a LocalFile.
		if (file.isLocal()) {
			LocalStorage storage = ((LocalFile) file).getStorage();
			if (storage.getPath().equals(file.getPath())) {
				name = storage.getLabel();
			}
		}
		newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		newShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
		if (ThumbnailManager.canLoadThumbnail(file, fileSystem)) {
			ThumbnailManager.getInstance().getThumbnail(file, fileSystem,
					new ShortcutThumbnailCallback(context, newShortcutIntent, intentReturn));
		} else {
			Drawable drawable = ThumbnailManager.getInstance().getIconSet().getIcon(file);

			newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.createLauncherIcon(context, drawable));
			intentReturn.onReturn(newShortcutIntent);
		}
	}
	
	/**
	 * Sends the install broadcast at once and shows a toast, without waiting for any result.
	 */
	public static void createShortcut(Context context, StoragePlugin plugin) {
		Intent newShortcutIntent = createShortcutIntent(context, plugin);
		context.sendBroadcast(newShortcutIntent);
		Toast.makeText(context, R.string.shortcut_created, Toast.LENGTH_SHORT).show();
	}

	public static Intent createShortcutIntent(Context context, StoragePlugin plugin) {
		Intent intent = new Intent(context, SolidExplorer.class);
		intent.setAction("com.velvatra.superexplorer2.ACTION_OPEN_SHORTCUT");
		intent.putExtra("extra_identifier", plugin.getIdentifier().encode());

		intent.setData(Uri.parse("shortcut://" + plugin.getIdentifier().encode()));

		Intent newShortcutIntent = new Intent();
		newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, plugin.getLabel());
		newShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		Drawable drawable = plugin.getIcon(MenuInterface.Variant.DARK);
		CircleBackgroundDrawable backgroundDrawable = new CircleBackgroundDrawable(drawable, context);

		newShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.createLauncherIcon(context, backgroundDrawable));

		return newShortcutIntent;
	}

	/**
	 * Unlike the plugin shortcut, the inner intent holds only an action and the storage id, with
	 * no component and no data.
	 */
	public static Intent createRemoteStorageShortcut(Context context, RemoteStorage storage) {
		Intent shortcutShortcutIntent = new Intent("com.velvatra.superexplorer2.ACTION_OPEN_STORAGE");
		shortcutShortcutIntent.putExtra("extra_id", storage.getId());

		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutShortcutIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, storage.getLabel());
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		Drawable drawable = storage.getIcon(MenuInterface.Variant.DARK);
		CircleBackgroundDrawable backgroundDrawable = new CircleBackgroundDrawable(drawable, context);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.createLauncherIcon(context, backgroundDrawable));

		return shortcutIntent;
	}
	
	/**
	 * Draws the drawable into a square 48dp ARGB bitmap, for example 96x96 px at density 2.0. The
	 * drawable's earlier bounds are restored afterwards, so a shared drawable is not left resized.
	 */
	public static Bitmap createLauncherIcon(Context context, Drawable drawable) {
		Rect bounds = drawable.copyBounds();
		
		// scale to 48dp
		float scale = context.getResources().getDisplayMetrics().density;
		Bitmap resultBitmap = Bitmap.createBitmap((int) (48 * scale), (int) (48 * scale), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
		drawable.draw(new Canvas(resultBitmap));
		drawable.setBounds(bounds);

		return resultBitmap;
	}
	
	/**
	 * Swaps two elements by index using get and set; an index out of range throws.
	 */
	public static <T> void swap(List<T> list, int i1, int i2) {
		T temp = list.get(i1);
		list.set(i1, list.get(i2));
		list.set(i2, temp);
	}

	/**
	 * Looks up the file's path in the media store table chosen by its MIME type: images, audio,
	 * video, or the general files table. It returns that table's URI with the row id appended, or
	 * null when there is no row or no cursor. The cursor is closed in finally.
	 */
	public static Uri getMediaStoreUri(SEFile file) {
		Cursor cursor = null;
		try {
			MimeTypes mimeTypes = MimeTypes.getInstance();
			String mime = mimeTypes.getType(file);
			ContentResolver contentResolver = SEApp.get().getContentResolver();

			String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
			// Single quotes in the path are doubled so they stay inside the SQL string literal;
			// /a/it's.jpg becomes '/a/it''s.jpg'.
			String selection = MediaStore.Files.FileColumns.DATA + "='" + file.getPath().replace("'", "''") + "'";
			Uri uri;
			if (mime.startsWith("image")) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (mime.startsWith("audio")) {
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
			} else if (mime.startsWith("video")) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
			} else {
				uri = MediaStore.Files.getContentUri("external");
			}
			cursor = contentResolver.query(uri, projection, selection, null, null);

			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {
				// Column 0 is _ID, from the projection.
				String result = cursor.getString(0);
				return Uri.withAppendedPath(uri, result);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static SEFile getFileFromUri(Uri uri) throws SEException {
		return getFileFromUri(uri, null);
	}
	
	/**
	 * Maps a URI to an SEFile by its scheme. "file" gives a LocalFile of the path. "content" from
	 * the media, downloads or the app's own files authority gives a LocalFile of the _data column
	 * when the query returns a row, otherwise a StreamFile. Other content URIs give a StreamFile,
	 * http(s) gives a UrlFile, and any other scheme, including none, gives a LocalFile of the URI
	 * path. A null URI or any failure becomes a file-not-found SEException.
	 */
	public static SEFile getFileFromUri(Uri uri, String type) throws SEException {
		SELog.d(uri);

		if (uri == null) {
			throw SEException.fileNotFound(ResUtils.getString(R.string.unknown));
		}
		
		Cursor cursor = null;
		try {
			SEFile result;
			if ("file".equals(uri.getScheme())) {
				result = new LocalFile(uri.getPath());
			} else if ("content".equals(uri.getScheme())) {
				ContentResolver contentResolver = SEApp.get().getContentResolver();
				if ("media".equals(uri.getAuthority()) ||
					"downloads".equals(uri.getAuthority()) ||
					"com.velvatra.superexplorer2.files".equals(uri.getAuthority())) {
					cursor = contentResolver.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						result = new LocalFile(cursor.getString(0));
					} else {
						result = StreamFile.fromUri(uri, type);
					}
				} else {
					result = StreamFile.fromUri(uri, type);
				}
			} else if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
				result = new UrlFile(uri);
			} else {
				String path = uri.getPath();

				result = new LocalFile(path);
			}
			return result;
		} catch (Exception e) {
			SELog.w(e);
			
			throw SEException.fileNotFound(uri.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Adds or removes a ".nomedia" entry inside the given folder and then broadcasts
	 * ACTION_NOMEDIA. The entry is removed only when it exists. Adding calls mkfile even if the
	 * entry is already there. When nothing changes, no broadcast is sent.
	 */
	public static void setNoMedia(SEFile file, boolean nomedia) throws SEException {
		LocalFileSystem fileSystem = LocalFileSystem.publicInstance();

		SEFile nomediaFile = SEFile.fromPath(Utils.appendPathSegment(file.getPath(), ".nomedia")).setType(SEFile.Type.DIRECTORY);
		nomediaFile = fileSystem.getFileInstance(nomediaFile.getPath(), nomediaFile);
		
		if (nomediaFile.exists() && !nomedia) {
			fileSystem.delete(nomediaFile);
			SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_NOMEDIA"));
		} else if (nomedia) {
			fileSystem.mkfile(nomediaFile);
			
			SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_NOMEDIA"));
		}
	}
	
	/**
	 * For a stored status of "TRIAL", the days left are added and truncated to whole days, so 3.5
	 * days in milliseconds shows as 3 days. trial_left defaults to 14 days. With no stored status,
	 * the localized "unknown" string is returned.
	 */
	public static String getLicenseStatus() {
		String status = Preferences.get("license_status", null);
		if (status != null) {
			if (status.equals("TRIAL")) {
				long left = Preferences.get("trial_left", DateUtils.DAY_IN_MILLIS * 14);
				status = String.format("%s - %s: %s", status, ResUtils.getString(R.string.time_left), ResUtils.getQuantity(R.plurals.x_days, (int) (left / DateUtils.DAY_IN_MILLIS)));
			}
		} else {
			status = ResUtils.getString(R.string.unknown);
		}
		
		return status;
	}
	
	/**
	 * Runs the task only if more than timeout ms have passed since the time stored under key. The
	 * new time is saved before the task runs, so a task that throws still counts as run. The first
	 * call always runs because the default is 0.
	 */
	public static void runIfTimeout(Runnable runnable, long timeout, String key) {
		long last = Preferences.get(key, 0L);
		if (System.currentTimeMillis() - last > timeout) {
			Preferences.put(key, System.currentTimeMillis());
			runnable.run();
		}
	}
	
	/**
	 * Tries random integer names, which can be negative, in the parent folder of path until one
	 * does not exist. The last segment of path itself is not used.
	 */
	public static String uniqueFile(String path) {
		Random random = new Random();
		File file = null;

		String root = getParentPath(path);
		
		do {
			file = new File(root, String.valueOf(random.nextInt()));
		} while (file.exists());

		return file.getAbsolutePath();
	}
	
	/**
	 * Puts plain text on the system clipboard with title as its label, then shows a toast that
	 * names the title.
	 */
	public static void copyToSystemClipboard(String title, String text) {
		ClipboardManager clipboardManager = (ClipboardManager) SEApp.get().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText(title, text);
		clipboardManager.setPrimaryClip(clipData);
		SEApp.toast(ResUtils.getString(R.string.x_copied_to_clipboard, title));
	}
	
	/**
	 * "logcat -d" dumps the current log and exits. Its output is copied into logcat.txt in the
	 * app's files folder, replacing any earlier copy, and copyStream closes both streams.
	 */
	public static File readLogcat() throws IOException {
		Process process = Runtime.getRuntime().exec("logcat -d");
		
		BufferedInputStream input = new BufferedInputStream(process.getInputStream());
		
		File file = new File(SEApp.get().getFilesDir(), "logcat.txt");
		
		copyStream(input, new BufferedOutputStream(new FileOutputStream(file)));
		
		return file;
	}
	
	/**
	 * Builds a subject from the build-number string, the manufacturer, the model and the OS
	 * release, each in brackets, followed by the current time. Every readable file is attached as
	 * a content URI from the app's FileProvider, and the intent is opened through a chooser.
	 * Missing or unreadable files are logged and skipped.
	 */
	public static void sendWithEmail(Activity activity, File... files) {
		String link = ResUtils.getString(R.string.build_number);

		StringBuilder builder = new StringBuilder();
		builder.append("[").append(link).append("]")
			   .append("[").append(android.os.Build.MANUFACTURER).append("]")
			   .append("[").append(android.os.Build.MODEL).append("]")
			   .append("[").append(android.os.Build.VERSION.RELEASE).append("]");
		builder.append(Utils.formatDateTime(System.currentTimeMillis()));

		String subject = builder.toString();

		String type = "text/plain";
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(type);

		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugs@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		File root = Environment.getExternalStorageDirectory();
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			if (file.exists() && file.canRead()) {
				uris.add(FileProvider.getUri(LocalStorage.LOCAL_DESCRIPTOR, new LocalFile(file)));
			} else {
				SELog.w("Attachment error: " + file.getPath());
			}
		}

		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Read permission lets the chosen mail app open the attached content URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		activity.startActivityForResult(Intent.createChooser(intent, "Send email..."), 23534);
	}
	
	/**
	 * A short 25 ms vibration.
	 */
	public static void vibrate() {
		((Vibrator) SEApp.get().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
	}
	
	/**
	 * Shows a toast and then starts a LogSendThread, which does the reading and sending on its own
	 * thread.
	 */
	public static final void sendLogs(final Activity activity) {
		Toast.makeText(activity, "Reading logs...", Toast.LENGTH_SHORT).show();

		new LogSendThread(activity).start();
	}
	
	/**
	 * Any failure to start a viewer for the URL, including having no browser, shows a fixed
	 * English toast.
	 */
	public static void launchSupportSite(Activity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://support.example"));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, "Unable to launch the browser", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Turns open-mode strings into ParcelFileDescriptor flags. "w" and "wt" both truncate, "wa"
	 * appends, "rw" keeps the existing content, and "rwt" truncates. Any other string, including
	 * null, throws IllegalArgumentException.
	 */
	public static int parseMode(String mode) {
		int modeBits;
		if ("r".equals(mode)) {
			modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			modeBits = ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else if ("wa".equals(mode)) {
			modeBits = ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			modeBits = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
			modeBits = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			throw new IllegalArgumentException("Bad mode '" + mode + "'");
		}

		return modeBits;
	}
	
	/**
	 * Computes once and caches the MD5 hex of the telephony device ID, falling back first to
	 * Settings.Secure.ANDROID_ID and then to the Wi-Fi MAC address. An exception from the
	 * telephony lookup becomes UniqueIdException. If no source gives a value, a RuntimeException
	 * is thrown and nothing is cached, so the next call tries again.
	 */
	public static String getUniqueId() throws UniqueIdException {
		if (sUniqueId == null) {
			Context context = SEApp.get();

			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			WifiInfo wInfo = wifi.getConnectionInfo();
			String macAddress = wInfo == null ? null : wInfo.getMacAddress();

			String deviceId;
			try {
				TelephonyManager tf = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tf.getDeviceId();
			} catch (Exception e) {
				SELog.e(e);
				throw new UniqueIdException();
			}

			if (deviceId == null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			if (deviceId == null && macAddress == null) {
				throw new RuntimeException("Unable to generate unique ID");
			} else {
				// getBytes uses the platform default charset.
				sUniqueId = Utils.md5String(deviceId != null ? deviceId.getBytes() : macAddress.getBytes());
			}
		}

		return sUniqueId;
	}
	
	/**
	 * Looks up the Linux UID of this app's package once. On NameNotFoundException it logs the
	 * error and returns 0, which leaves the cache empty.
	 */
	public static int getUnixUID() {
		if (sUID == 0) {
			try {
				sUID = SEApp.get().getPackageManager().getPackageInfo("com.velvatra.superexplorer2", 0).applicationInfo.uid;
			} catch (PackageManager.NameNotFoundException e) {
				SELog.e(e);
			}
		}
		
		return sUID;
	}
	
	/**
	 * Posts a ShowKeyboardRunnable for the view on the app handler, to run after delay ms.
	 */
	public static void showKeyboard(View view, long delay) {
		SEApp.handler().postDelayed(new ShowKeyboardRunnable(view), delay);
	}

	/**
	 * A null view passes a null window token.
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) SEApp.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), 0);
	}
	
	public static void openGooglePlayPage(Context context) {
		try {
		    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SEApp.get().getPackageName())));
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

}
