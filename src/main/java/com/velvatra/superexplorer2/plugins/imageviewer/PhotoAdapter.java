/*
 * Pager adapter over the activity's image list. Each page is a new ImageFragment whose arguments
 * carry its file under "file1".
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.velvatra.superexplorer2.common.gui.FragmentStatePagerAdapter;
import com.velvatra.superexplorer2.filesystem.SEFile;

class PhotoAdapter extends FragmentStatePagerAdapter {
    final ImageViewer activity;

    public PhotoAdapter(ImageViewer activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        SEFile file = activity.mAllImages.get(position);

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putParcelable("file1", file);
        ImageFragment imageFragment = new ImageFragment();
        imageFragment.setArguments(fragmentArgs);
        // Only fragments made before the sibling load starts get the first-display callback. Once
        // mListLoader is set, new pages skip it.
        if (activity.mListLoader == null) {
            imageFragment.setDisplayCallback(activity.mFirstDisplayCallback);
        }
        return imageFragment;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the file's hashCode, so an id follows its file rather than its position.
        return activity.mAllImages.get(position).hashCode(); //return file hash
    }

    @Override
    public int getItemPosition(Object object) {
        ImageFragment imageFragment = (ImageFragment) object;
        // Looking up the fragment's file keeps a page whose file has moved at its new index; for
        // example, a file now at index 2 returns 2. A file that is no longer in the list returns
        // POSITION_NONE, so its page is dropped.
        int index = activity.mAllImages.indexOf(imageFragment.getFile());
        return index < 0 ? POSITION_NONE : index; //notify viewpager that image is not in list - marks for destroy
    }

    @Override
    public int getCount() {
        return activity.mAllImages.size();
    }

}
