/*
 * Contract for plugins that expose a matcher selecting which SEFile objects they apply to.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;

public interface FilePlugin {

    ObjectMatcher<SEFile> getMatcher();
}
