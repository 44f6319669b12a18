package com.velvatra.superexplorer2.common.exceptions;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

public class SEFileNotFoundException extends SEException {
    private String mPath;

    /**
     * @param path path to the file or directory that is not found
     * @param isDirectory flag indicating whether missing file is a
     * directory or not
     */
    public SEFileNotFoundException(String path, boolean isDirectory) {
        // The kind word is lowercased in the default locale before formatting. A null path shows
        // as "?" in the message, while getPath still returns null.
        super(ResUtils.getString(R.string.file_or_folder_not_found,
                (isDirectory
                        ? ResUtils.getString(R.string.directory)
                                : ResUtils.getString(R.string.file)).toLowerCase(),
                        path != null ? path : "?"));
        mPath = path;
    }

    /**
     * @return the path of the file or directory that was not found
     */
    public String getPath() {
        return mPath;
    }
}
