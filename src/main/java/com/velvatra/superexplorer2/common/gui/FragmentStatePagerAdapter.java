/*
 * Implements the ViewPager adapter protocol with platform fragments, keeping the live fragments
 * and the saved states in two maps keyed by item id. A pager update calls startUpdate, then
 * instantiateItem and destroyItem, which add and remove fragments in one lazily begun transaction,
 * and then finishUpdate, which commits and runs that transaction. setPrimaryItem moves menu
 * visibility and the user visible hint to the current page. saveState and restoreState carry both
 * maps across a recreation in a single Bundle.
 */
package com.velvatra.superexplorer2.common.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter of platform fragments that keeps only the pages near the current one alive
 * and the saved state of the others. Pages and states are keyed by getItemId, not by position,
 * so they stay with their items when items are removed or moved.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private final LongSparseArray<Fragment.SavedState> mSavedState = new LongSparseArray<>();
    /**
     * Holds the fragments currently added, by item id. An id is present from instantiateItem until
     * destroyItem.
     */
    private final LongSparseArray<Fragment> mFragments = new LongSparseArray<>();
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment of a page. */
    public abstract Fragment getItem(int position);

    /** Stable id of the item at a position; the position by default. */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added into the container by its id, so a pager without an id cannot host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = mFragments.get(id);
        // A page still alive for this id is reused rather than created a second time.
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedState.get(id);
        if (state != null) {
            // A page created again after being destroyed gets back the state that destroyItem
            // saved for it.
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        // New pages start hidden; setPrimaryItem shows the current one.
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The id is looked up by fragment, because after a data change the position may no longer
        // map to the same id.
        int index = mFragments.indexOfValue(fragment);
        if (index >= 0) {
            long id = mFragments.keyAt(index);
            mFragments.removeAt(index);
            // a page whose item is gone needs no state
            if (getItemPosition(fragment) == POSITION_NONE) {
                mSavedState.remove(id);
            } else if (fragment.isAdded()) {
                // The state of an item that is still present is kept so instantiateItem can
                // restore it. PagerAdapter's default getItemPosition returns POSITION_UNCHANGED,
                // so without an override every destroyed page keeps its state.
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        mCurTransaction.remove(fragment);
        // Clearing the reference lets a later setPrimaryItem treat any fragment as a change.
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss does not throw after the activity has saved its state.
            // Running the pending transactions at once means the fragments have their views when
            // isViewFromObject next compares them.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Saved states are stored as two parallel arrays, ids and states, which restoreState reads
        // back in pairs.
        long[] stateIds = new long[mSavedState.size()];
        Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
        for (int i = 0; i < stateIds.length; i++) {
            stateIds[i] = mSavedState.keyAt(i);
            states[i] = mSavedState.valueAt(i);
        }
        state.putLongArray("stateIds", stateIds);
        state.putParcelableArray("states", states);
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.valueAt(i);
            if (f != null && f.isAdded()) {
                // Each live fragment is stored through the manager under "f" plus its id, such as
                // "f3", so it can be found again after recreation.
                mFragmentManager.putFragment(state, "f" + mFragments.keyAt(i), f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        long[] stateIds = bundle.getLongArray("stateIds");
        Parcelable[] states = bundle.getParcelableArray("states");
        if (stateIds != null && states != null) {
            for (int i = 0; i < stateIds.length && i < states.length; i++) {
                mSavedState.put(stateIds[i], (Fragment.SavedState) states[i]);
            }
        }
        // Each key starting with f names a fragment, and its suffix parsed as a long gives back
        // the item id.
        for (String key : bundle.keySet()) {
            if (key.startsWith("f")) {
                Fragment f = mFragmentManager.getFragment(bundle, key);
                if (f != null) {
                    // Restored fragments start with their menus hidden until setPrimaryItem picks
                    // the current page.
                    f.setMenuVisibility(false);
                    mFragments.put(Long.parseLong(key.substring(1)), f);
                }
            }
        }
    }
}
