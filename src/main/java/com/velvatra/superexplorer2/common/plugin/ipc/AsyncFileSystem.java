package com.velvatra.superexplorer2.common.plugin.ipc;

import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

/**
 * Storage plugin whose file system can only be created asynchronously (e.g. after binding to a
 * plugin service).
 */
public interface AsyncFileSystem {
    void createFileSystem(FileSystemDescriptor descriptor, AsyncResultReceiver<FileSystem> receiver);
}
