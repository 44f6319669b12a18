/*
 * Runs after a delete finishes: removes the current image from the activity's list, refreshes the
 * pager and shows the image that now fills that slot.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;

class DeleteCallback implements AsyncReturn<Void> {
    final ImageViewer activity;

    DeleteCallback(ImageViewer activity) {
        this.activity = activity;
    }

    @Override
    public void onReturn(Void aVoid) {
        int currentItem = activity.mViewPager.getCurrentItem();
        activity.mAllImages.remove(currentItem);

        // Deleting the last of 4 images, at index 3, leaves size 3, so the pager steps back to
        // index 2.
        if (currentItem==activity.mAllImages.size()) {
            currentItem--;
        }
        activity.mViewPager.getAdapter().notifyDataSetChanged();
        activity.mViewPager.setCurrentItem(currentItem, true);
    }
}
