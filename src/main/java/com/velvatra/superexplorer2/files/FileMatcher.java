/*
 * Counterpart to the directory matcher: only entries whose isFile is true are accepted, and the
 * string offered for matching is their full path rather than their name.
 */
package com.velvatra.superexplorer2.files;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.regex.Pattern;

/**
 * Matches SEFiles to be regular files only
 */
public class FileMatcher extends ObjectMatcher<SEFile> {
    public FileMatcher(Pattern pattern) {
        super(pattern);
    }

    @Override
    protected boolean accept(SEFile o) {
        return o.isFile();
    }

    @Override
    public String getStringToMatch(SEFile o) {
        return o.getPath();
    }
}
