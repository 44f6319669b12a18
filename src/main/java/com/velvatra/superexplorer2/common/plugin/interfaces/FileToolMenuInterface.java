package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Menu entry of a file tool, with a matcher for the files it applies to.
 */
public interface FileToolMenuInterface extends MenuInterface {
    /**
     * FileToolPlugin takes its label from the menu interface this matcher belongs to.
     */
    ObjectMatcher<SEFile> getMatcher();
}
