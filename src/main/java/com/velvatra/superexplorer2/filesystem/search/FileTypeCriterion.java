/*
 * Criteria by kind of file, each constant carrying a list of MIME types that getCriterion returns.
 * Matching does not use that list: meets classifies the file by its name through the
 * FileTypeHelper test for its constant. There is no numeric range, so both bounds are 0.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;

@SuppressWarnings("unused")
public enum FileTypeCriterion implements Criterion {
    IMAGE("image/*"), MUSIC("audio/*"), VIDEO("video/*"),
    DOCUMENT("text/*", "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    ARCHIVE("application/zip", "application/rar", "application/x-7z-compressed"),
    APPLICATION("application/vnd.android.package-archive");

    /**
     * The varargs array as passed to the constructor; DOCUMENT holds four entries and IMAGE one.
     */
    private String[] mMimeTypes;

    FileTypeCriterion(String... mimetypes) {
        mMimeTypes = mimetypes;
    }

    @Override
    public boolean meets(SEFile file) {
        // Each of the six constants has its own case, for example ARCHIVE calls
        // isArchive(file.getName()), so the initial false is always replaced by that test's
        // result.
        boolean ret = false;
        switch (this) {
            case IMAGE:
                ret = FileTypeHelper.isImage(file.getName());
                break;
            case MUSIC:
                ret = FileTypeHelper.isMusic(file.getName());
                break;
            case ARCHIVE:
                ret = FileTypeHelper.isArchive(file.getName());
                break;
            case APPLICATION:
                ret = FileTypeHelper.isAPK(file.getName());
                break;
            case DOCUMENT:
                ret = FileTypeHelper.isDocument(file.getName());
                break;
            case VIDEO:
                ret = FileTypeHelper.isVideo(file.getName());
                break;
        }
        return ret;
    }

    @Override
    public Object getCriterion() {
        return mMimeTypes;
    }

    @Override
    public CriterionType getType() {
        return CriterionType.FILE_TYPE;
    }

    @Override
    public long getLowerBound() {
        return 0;
    }

    @Override
    public long getUpperBound() {
        return 0;
    }
}
