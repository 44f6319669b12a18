package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Told by a {@link WalkerVisitor} about the files it took and about the end of the walk. Both
 * calls come on the walker thread.
 */
public interface WalkerVisitorWatcher {
    void onVisit(SEFile file);

    void onFinish();
}
