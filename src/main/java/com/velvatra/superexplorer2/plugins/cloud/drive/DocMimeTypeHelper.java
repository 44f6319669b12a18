/*
 * Classifies Google Drive files by MIME type and maps native Google Apps types to formats they can
 * be exported to. mimes and correspoding are parallel arrays indexed by the *_MIME constants, so
 * entry i of one pairs with entry i of the other, and both must keep the same order. isDirectory
 * tests for the folder type, and getRealMimeType relies on it to exclude folders before looking
 * the type up.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import com.velvatra.superexplorer2.util.Utils;
import com.google.api.services.drive.model.File;

public class DocMimeTypeHelper {

    public static final int DIR_MIME = 0;
    public static final int PRESENTATION_MIME = 1;
    public static final int DOC_MIME = 2;
    public static final int SPREADSHEET_MIME = 3;
    public static final int FORM_MIME = 4;
    public static final int DRAWING_MIME = 5;

    private static String[] mimes = new String[]{
            "application/vnd.google-apps.folder",
            "application/vnd.google-apps.presentation",
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.form",
            "application/vnd.google-apps.drawing"
    };

    /**
     * Both the form and the spreadsheet entries map to the OpenXML sheet type, and drawings map to
     * image/png.
     */
    private static String[] correspoding = new String[]{
            "application/vnd.google-apps.folder",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "image/png"
    };

    /**
     * Prefix shared by every entry in mimes, used as a quick filter before the table lookup.
     */
    public static final String APPLICATION_VND_GOOGLE_APPS = "application/vnd.google-apps.";



    public static boolean isDirectory(File file) {
        if (null != file) {
            // Index 0 is DIR_MIME; a null MIME type on the file simply fails equals and gives
            // false.
            String mime = mimes[0];
            String fileMime = file.getMimeType();
            return mime.equals(fileMime);
        }
        return false;
    }

    public static String getDirMime() {
        return mimes[0];
    }

    /**
     * Gives null for a null file, a folder, an empty MIME type, a type outside the Google Apps
     * prefix, or a Google Apps type not in the table. For example, a file typed
     * "application/vnd.google-apps.document" maps to the OpenXML word-processing type.
     */
    public static String getRealMimeType(File file) {
        if (file == null) return null;
        if (isDirectory(file)) return null;
        String mime = file.getMimeType();
        if (!Utils.isStringEmpty(mime)) {
            if (mime.startsWith(APPLICATION_VND_GOOGLE_APPS)) {
                for (int i = 0, numMime = mimes.length; i < numMime; i++) {
                    // Index 0 is skipped because folders were already turned away above.
                    if (i == 0) continue;
                    if (mime.equals(mimes[i])) return correspoding[i];
                }
            }
        }
        return null;
    }




}
