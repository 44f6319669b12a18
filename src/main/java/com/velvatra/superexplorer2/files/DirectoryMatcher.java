/*
 * Matcher over SEFile that accepts only directories and offers each one's path as the string to
 * match.
 */
package com.velvatra.superexplorer2.files;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.regex.Pattern;

public class DirectoryMatcher extends ObjectMatcher<SEFile> {
    public DirectoryMatcher(Pattern pattern) {
        super(pattern);
    }

    @Override
    protected boolean accept(SEFile o) {
        return o.isDirectory();
    }

    @Override
    public String getStringToMatch(SEFile o) {
        // The full path, not just the name, is matched.
        return o.getPath();
    }
}
