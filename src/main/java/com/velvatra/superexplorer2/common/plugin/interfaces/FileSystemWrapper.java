/*
 * File system base for wrappers layered over another FileSystem. The descriptor goes to the
 * superclass, while the wrapped container is kept for subclasses and exposed through getContainer.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

public abstract class FileSystemWrapper extends FileSystem {

    protected FileSystem mContainer;

    public FileSystemWrapper(FileSystem container, FileSystemDescriptor fsd) {
        super(fsd);
        mContainer = container;
    }

    public FileSystem getContainer() {
        return mContainer;
    }
}
