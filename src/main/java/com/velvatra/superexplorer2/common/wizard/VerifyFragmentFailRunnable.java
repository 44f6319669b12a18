/*
 * Shows a failed verification on the UI thread: the negative progress is what onClick checks to
 * offer a retry, and the reason becomes the hint.
 */
package com.velvatra.superexplorer2.common.wizard;

class VerifyFragmentFailRunnable implements Runnable {
    final VerifyFragment fragment;
    final String text;

    VerifyFragmentFailRunnable(VerifyFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void run() {
        fragment.progressButton.setProgress(-1);
        fragment.progressButton.setSaveEnabled(true);
        fragment.setHint(text);
    }
}
