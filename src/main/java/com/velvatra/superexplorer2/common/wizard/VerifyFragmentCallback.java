/*
 * Receives the verification result and, on a later button click, the user's confirmation.
 */
package com.velvatra.superexplorer2.common.wizard;

import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;

public interface VerifyFragmentCallback {
    void onVerified(FileSystemDescriptor descriptor, RemoteStorage remoteStorage);

    void onSubmit();
}
