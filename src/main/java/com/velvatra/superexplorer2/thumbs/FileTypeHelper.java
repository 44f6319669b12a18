/*
 * Sorts file names into categories (image, music, video, archive, APK, document, text) by matching
 * the lower-cased name against one regular expression per extension list. The is-methods combine
 * these patterns, and createFilter turns a name into a file filter for its media category or for
 * its extension.
 */
package com.velvatra.superexplorer2.thumbs;

import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.filters.FileTypeFilter;
import com.velvatra.superexplorer2.filesystem.filters.ImageFilter;
import com.velvatra.superexplorer2.filesystem.filters.MusicFilter;
import com.velvatra.superexplorer2.filesystem.filters.VideoFilter;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * File categories by name. The patterns match a whole lower-cased file name.
 */
public final class FileTypeHelper {
    /**
     * A pattern matches only when the name ends in a dot and a listed extension; "svg" is in both
     * imageP and markupP, so an SVG name counts as image and as text.
     */
    public static final Pattern imageP = ext("jpg", "jpeg", "png", "gif", "bmp", "webp", "wbmp", "heic", "heif", "ico", "svg", "tif", "tiff");
    public static final Pattern musicP = ext("mp3", "m4a", "aac", "ogg", "oga", "flac", "wav", "wma", "amr", "mid", "midi", "opus", "mka", "ape");
    public static final Pattern movieP = ext("mp4", "avi", "3gp", "3g2", "webm", "mkv", "flv", "m4v", "mpg", "mpeg", "wmv", "mov", "ts", "vob", "rm", "rmvb", "asf");
    public static final Pattern apkP = ext("apk");
    public static final Pattern textP = ext("txt", "log", "ini", "cfg", "conf", "prop", "properties", "csv", "md", "nfo", "srt", "rc", "json");
    /**
     * "archive.tar.gz" matches through "gz", since only the text after the last matching dot is
     * checked.
     */
    public static final Pattern archiveP = ext("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz2", "xz", "txz", "lzma", "cab", "iso", "jar", "arj", "lzh", "z", "cpio", "rpm", "deb");
    public static final Pattern docP = ext("doc", "docx", "odt", "rtf", "pdf", "epub", "mobi", "wpd", "pages");
    public static final Pattern pwrpointP = ext("ppt", "pptx", "pps", "ppsx", "odp", "key");
    public static final Pattern excelP = ext("xls", "xlsx", "ods", "numbers");
    public static final Pattern markupP = ext("html", "htm", "xhtml", "xml", "css", "svg");
    public static final Pattern scriptP = ext("sh", "bat", "cmd", "js", "py", "pl", "rb", "php", "java", "c", "h", "cpp", "hpp", "cs", "lua", "sql", "kt", "go");

    private FileTypeHelper() {
    }

    private static Pattern ext(String... extensions) {
        // For ext("apk") the result is ^.*\.(\Qapk\E)$; quoting keeps each extension literal.
        StringBuilder sb = new StringBuilder("^.*\\.(");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(extensions[i]));
        }
        // DOTALL lets .* span line breaks inside a name, so only the ending decides the match.
        return Pattern.compile(sb.append(")$").toString(), Pattern.DOTALL);
    }

    private static boolean matches(Pattern p, String name) {
        // Lower-casing with Locale.US makes "Photo.JPG" match like "photo.jpg" whatever the device
        // locale; a null name is no match, and a bare ".jpg" matches because .* may be empty.
        return name != null && p.matcher(name.toLowerCase(Locale.US)).matches();
    }

    public static boolean isImage(String name) {
        return matches(imageP, name);
    }

    public static boolean isVideo(String name) {
        return matches(movieP, name);
    }

    public static boolean isMusic(String name) {
        return matches(musicP, name);
    }

    /** Images, music and video */
    public static boolean isMedia(String name) {
        return isImage(name) || isMusic(name) || isVideo(name);
    }

    public static boolean isArchive(String name) {
        return matches(archiveP, name);
    }

    public static boolean isAPK(String name) {
        return matches(apkP, name);
    }

    /** Text documents, presentations and spreadsheets */
    public static boolean isDocument(String name) {
        return matches(docP, name) || matches(pwrpointP, name) || matches(excelP, name);
    }

    public static boolean isText(String name) {
        return matches(textP, name) || matches(markupP, name) || matches(scriptP, name);
    }

    /**
     * Filter accepting files of the same category as the given file name (images, music,
     * video), otherwise files with the same extension.
     */
    public static FileFilter createFilter(String fileName) {
        // The checks run image, then music, then video, so a name gets the filter of the first
        // category it matches.
        if (isImage(fileName)) {
            return new ImageFilter();
        } else if (isMusic(fileName)) {
            return new MusicFilter();
        } else if (isVideo(fileName)) {
            return new VideoFilter();
        }
        // Names outside the three media categories, documents and archives included, get a filter
        // on their extension.
        return new FileTypeFilter(Utils.getExtension(fileName, false));
    }
}
