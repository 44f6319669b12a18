/*
 * Enters full screen by toggling it, but only while the action bar is still showing.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

class HideControlsTask implements Runnable {
    final ImageViewer activity;

    HideControlsTask(ImageViewer activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.getSupportActionBar().isShowing()) {
            activity.toggleFullScreen();
        }
    }
}
