/*
 * Base for icon-set plugins: subclasses supply the file and open-folder drawables, while static
 * helpers pick a built-in white icon resource for a file and a tint color for that resource.
 * getIcon(String) turns a MIME type into a temporary file named by its extension, so subclasses
 * only ever handle files. getLabel reuses getName.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.MimeTypes;

import java.util.Locale;

public abstract class IconSetPlugin extends PluginInterface {

    /**
     * When nonzero, icons with no mapped color get this value as is, without resolving it through
     * resources.
     */
    public static int DEFAULT_COLOR = 0;

    public IconSetPlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    /**
     * Directory state is checked before file links, so a link to a directory gets the folder
     * shortcut icon; any other file falls through to name matching.
     */
    public static int getStandardIcon(SEFile file) {
        if (file.isDirectory()) {
            return file.isDirectoryLink() ? R.drawable.ic_shortcut_white : R.drawable.ic_folder_white;
        } else if (file.isFileLink()) {
            return R.drawable.ic_file_shortcut_white;
        }
        return getStandardIconForName(file.getName());
    }

    public abstract Drawable getIcon(SEFile f);

    public final Drawable getIcon(String mimeType) {
        // The leading dot lets the name patterns see a bare extension as a file name; e.g. an
        // extension of png gives the name .png.
        String extn = "." + MimeTypes.getInstance().getExtensionFromMimeType(mimeType);
        // Only the name and type are set on this temporary file.
        SEFile tempFile = new SEFile().setName(extn).setType(SEFile.Type.FILE);
        return getIcon(tempFile);
    }

    public abstract Drawable getOpenFolder();

    public abstract String getName();

    @Override
    public CharSequence getLabel() {
        return getName();
    }

    /**
     * The first matching branch wins, and the name is lowercased with Locale.ROOT so matching
     * ignores case regardless of device locale. Because .pdf is tested before docP, a PDF gets the
     * acrobat icon even if docP would also match it. Anything unmatched gets ic_file_white.
     */
    public static int getStandardIconForName(String path) {
        int resId = R.drawable.ic_text_white;

        path = path.toLowerCase(Locale.ROOT);

        if (FileTypeHelper.imageP.matcher(path).matches()) {
            resId = R.drawable.ic_photo_white;
        } else if (FileTypeHelper.musicP.matcher(path).matches()) {
            resId = R.drawable.ic_audiotrack_white;
        } else if (FileTypeHelper.apkP.matcher(path).matches()) {
            resId = R.drawable.ic_android_white;
        } else if (FileTypeHelper.textP.matcher(path).matches()) {
            resId = R.drawable.ic_text_white;
        } else if (FileTypeHelper.archiveP.matcher(path).matches()) {
            resId = R.drawable.ic_archive_white;
        } else if (path.endsWith(".pdf")) {
            resId = R.drawable.ic_acrobat_white;
        } else if (FileTypeHelper.docP.matcher(path).matches()) {
            resId = R.drawable.ic_text_white;
        } else if (FileTypeHelper.movieP.matcher(path).matches()) {
            resId = R.drawable.ic_movie_white;
        } else if (FileTypeHelper.pwrpointP.matcher(path).matches()) {
            resId = R.drawable.ic_doc_slideshow;
        } else if (FileTypeHelper.excelP.matcher(path).matches()) {
            resId = R.drawable.ic_excel_white;
        } else if (FileTypeHelper.markupP.matcher(path).matches()
                || FileTypeHelper.scriptP.matcher(path).matches()) {
            resId = R.drawable.ic_text_white;
        } else if (path.endsWith(".ttf")) {
            resId = R.drawable.ic_font_white;
        } else {
            resId = R.drawable.ic_file_white;
        }

        return resId;
    }

    public abstract void invalidate();

    private static final SparseIntArray sColors = new SparseIntArray();

    /**
     * With DEFAULT_COLOR at 0, an unmapped icon such as ic_font_white resolves color_primary_dark.
     * With a nonzero DEFAULT_COLOR, that same icon returns DEFAULT_COLOR, while mapped icons keep
     * their own color either way.
     */
    public int getColorForIcon(int iconRef) {
        if (DEFAULT_COLOR != 0 && sColors.indexOfKey(iconRef) < 0) {
            return DEFAULT_COLOR;
        }
        return SEResources.get().getColor(sColors.get(iconRef, R.color.color_primary_dark));
    }

    static {
        // Folder, folder shortcut and font icons have no entry here, so they follow the fallback
        // in getColorForIcon.
        sColors.put(R.drawable.ic_photo_white, R.color.light_green);
        sColors.put(R.drawable.ic_archive_white, R.color.brown);
        sColors.put(R.drawable.ic_movie_white, R.color.deep_purple);
        sColors.put(R.drawable.ic_audiotrack_white, R.color.red);
        sColors.put(R.drawable.ic_acrobat_white, R.color.red);
        sColors.put(R.drawable.ic_file_white, R.color.blue_grey);
        sColors.put(R.drawable.ic_file_shortcut_white, R.color.blue_grey);
        sColors.put(R.drawable.ic_doc_slideshow, R.color.orange);
        sColors.put(R.drawable.ic_text_white, R.color.indigo);
        sColors.put(R.drawable.ic_excel_white, R.color.green_dark);
        sColors.put(R.drawable.ic_android_white, R.color.green);
    }
}
