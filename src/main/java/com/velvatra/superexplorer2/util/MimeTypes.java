package com.velvatra.superexplorer2.util;

import android.webkit.MimeTypeMap;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension: a table of common types, then the platform MimeTypeMap.
 * Unknown extensions give the wildcard type.
 */
public class MimeTypes {
	private static final String UNKNOWN = "*/*";
	private static MimeTypes sInstance;

	/**
	 * Maps an extension to its type; a later add for the same extension would replace the earlier
	 * type.
	 */
	private final Map<String, String> mTypes = new HashMap<String, String>();
	/**
	 * Maps a type to one extension and is read by getExtensionFromMimeType.
	 */
	private final Map<String, String> mExtensions = new HashMap<String, String>();

	public static synchronized MimeTypes getInstance() {
		// The synchronized check keeps a single instance when several threads ask at the same time
		// for the first time.
		if (sInstance == null) {
			sInstance = new MimeTypes();
		}
		return sInstance;
	}

	private MimeTypes() {
		add("text/plain", "txt", "log", "ini", "cfg", "conf", "prop", "properties", "csv", "md");
		add("text/html", "html", "htm", "xhtml");
		add("text/xml", "xml");
		add("text/css", "css");
		add("text/x-java", "java");
		add("text/x-c", "c", "h", "cpp");
		add("text/x-sh", "sh");
		add("text/x-python", "py");
		add("text/javascript", "js");
		add("application/json", "json");
		add("image/jpeg", "jpg", "jpeg");
		add("image/png", "png");
		add("image/gif", "gif");
		add("image/bmp", "bmp");
		add("image/webp", "webp");
		add("image/svg+xml", "svg");
		add("audio/mpeg", "mp3");
		add("audio/mp4", "m4a");
		add("audio/ogg", "ogg", "oga");
		add("audio/flac", "flac");
		add("audio/x-wav", "wav");
		add("audio/amr", "amr");
		add("audio/aac", "aac");
		add("audio/x-ms-wma", "wma");
		add("audio/midi", "mid", "midi");
		add("video/mp4", "mp4", "m4v");
		add("video/3gpp", "3gp");
		add("video/webm", "webm");
		add("video/x-matroska", "mkv");
		add("video/x-msvideo", "avi");
		add("video/x-flv", "flv");
		add("video/mpeg", "mpg", "mpeg");
		add("video/x-ms-wmv", "wmv");
		add("video/quicktime", "mov");
		add("application/vnd.android.package-archive", "apk");
		add("application/zip", "zip");
		add("application/x-rar-compressed", "rar");
		add("application/x-7z-compressed", "7z");
		add("application/x-tar", "tar");
		add("application/gzip", "gz", "tgz");
		add("application/x-bzip2", "bz2");
		add("application/pdf", "pdf");
		add("application/msword", "doc");
		add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		add("application/vnd.ms-excel", "xls");
		add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		add("application/vnd.ms-powerpoint", "ppt");
		add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		add("application/vnd.oasis.opendocument.text", "odt");
		add("application/rtf", "rtf");
		add("application/epub+zip", "epub");
	}

	/**
	 * Needs at least one extension, since the first one is read unconditionally.
	 */
	private void add(String type, String... extensions) {
		for (String ext : extensions) {
			mTypes.put(ext, type);
		}
		// the first extension is the preferred one for the type
		mExtensions.put(type, extensions[0]);
	}

	/**
	 * Passes the name and directory flag to Utils.getExtension and resolves the result with
	 * getType(String).
	 */
	public String getType(SEFile file) {
		return getType(Utils.getExtension(file.getName(), file.isDirectory()));
	}

	/**
	 * Type for an extension ("jpg") or a file name ("photo.jpg").
	 */
	public String getType(String extension) {
		if (extension == null) {
			return UNKNOWN;
		}
		// Only the text after the last dot counts: "archive.tar.gz" gives "gz" and so
		// application/gzip, and "photo.JPG" becomes "jpg" after lowercasing.
		int dot = extension.lastIndexOf('.');
		if (dot >= 0) {
			extension = extension.substring(dot + 1);
		}
		// Locale.US keeps the lowercasing independent of the device language.
		extension = extension.toLowerCase(Locale.US);
		String type = mTypes.get(extension);
		if (type == null && extension.length() > 0) {
			try {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} catch (RuntimeException e) {
				type = null;
			}
		}
		return type != null ? type : UNKNOWN;
	}

	/**
	 * Extension (without dot) for a MIME type, empty when unknown.
	 */
	public String getExtensionFromMimeType(String mimeType) {
		if (mimeType == null) {
			return "";
		}
		// The table is keyed in lower case, so "IMAGE/PNG" gives "png", while the platform lookup
		// gets the type unchanged.
		String ext = mExtensions.get(mimeType.toLowerCase(Locale.US));
		if (ext == null) {
			try {
				ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			} catch (RuntimeException e) {
				ext = null;
			}
		}
		return ext != null ? ext : "";
	}
}
