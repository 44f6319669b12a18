/*
 * Pager adapter for the loading phase. It always has exactly one page, the activity's shared
 * loading fragment, until showImages installs a PhotoAdapter.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.util.SELog;

class LoadingAdapter extends FragmentStatePagerAdapter {
    final ImageViewer activity;

    public LoadingAdapter(ImageViewer activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return activity.mLoadingFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Any exception from tearing down the page is logged and swallowed, so it cannot crash the
        // pager.
        try{
            super.destroyItem(container, position, object);
        }
        catch (Exception ex){
            SELog.i(ex);
        }
    }
};
