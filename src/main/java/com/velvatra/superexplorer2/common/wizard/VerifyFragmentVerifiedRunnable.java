/*
 * Shows success on the UI thread: it sets the button to full progress, re-enables its state
 * saving, then hands the descriptor and storage to the callback if one is set.
 */
package com.velvatra.superexplorer2.common.wizard;

import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;

class VerifyFragmentVerifiedRunnable implements Runnable {
    final VerifyFragment fragment;
    final RemoteStorage storage;

    VerifyFragmentVerifiedRunnable(VerifyFragment fragment, RemoteStorage storage) {
        this.fragment = fragment;
        this.storage = storage;
    }

    @Override
    public void run() {
        fragment.progressButton.setProgress(100);
        fragment.progressButton.setSaveEnabled(true);
        if(fragment.callback != null) {
            fragment.callback.onVerified(fragment.descriptor, storage);
        }
    }
}
