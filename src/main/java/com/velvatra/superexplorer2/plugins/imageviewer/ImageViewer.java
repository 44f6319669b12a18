/*
 * Full-screen viewer that pages through a list of image files in a ViewPager. It first shows a
 * placeholder loading adapter, then swaps in a PhotoAdapter once FileSystemOpenHelper hands the
 * opened files to onReady. The image list and any running FileListLoader survive activity
 * recreation through saveState/getState, and the pager position survives through the Bundle. Menu
 * actions always act on the file at the pager's current index, so list index and page number must
 * stay aligned. Full-screen mode adds or clears stored system-UI flags together with the action
 * bar, and a cast callback sends the current file to a cast player fragment when a cast
 * application connects.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.files.stats.ui.FilePropertiesActivity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.preferences.CacheCleaner;
import com.velvatra.superexplorer2.util.Utils;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.player.VideoCastControllerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageViewer extends BaseActivity implements
        ViewPager.OnPageChangeListener,
        FileSystemOpenHelper.EventListener {
    /**
     * System-UI bits that hideSystemUI sets and showSystemUI clears; built once in onCreate and
     * never changed afterwards.
     */
    private int mWindowFlags;
    /**
     * Files shown by the pager, where list index equals page number; null until onReady runs or a
     * previous instance's list is restored.
     */
    List<SEFile> mAllImages;
    FileListLoader mListLoader;

    SEFile mFile;
    FileSystem mFileSystem;
    private FileSystem mLocalFileSystem;

    ViewPager mViewPager;

    private OpenManager mOpenManager;

    private FileSystemOpenHelper mFileSystemOpenHelper;

    /**
     * Errors reported by the open helper are forwarded to this fragment through onError.
     */
    ImageFragment mLoadingFragment = new ImageFragment();
    AsyncReturn<ImageFragment> mFirstDisplayCallback = new FirstDisplayCallback(this);
    AsyncReturn<List<SEFile>> mListCallback = new ListCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // On KitKat and later the immersive flag is included, so with API 19 mWindowFlags becomes
        // IMMERSIVE, HIDE_NAVIGATION and FULLSCREEN; on older releases only the last two are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWindowFlags = View.SYSTEM_UI_FLAG_IMMERSIVE;
            //Translucent navigation bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        mWindowFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        mOpenManager = new OpenManager();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so neighbouring images are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(2);
        // Placeholder adapter used until the files are ready; showImages replaces it.
        mViewPager.setAdapter(new LoadingAdapter(this, getFragmentManager()));
        mViewPager.setOnPageChangeListener(this);

        // A restored list takes precedence, because onReady only builds a new list when this is
        // still null.
        mAllImages = (List<SEFile>) getState("allImages");
        if (savedInstanceState != null) {
            // -1 means there is no saved page, and showImages then falls back to the index of
            // mFile.
            mSavedPosition = savedInstanceState.getInt("position",-1);
        }
        mListLoader = (FileListLoader) getState("listLoader");
        if (mListLoader != null) {
            // The loader outlives the previous instance, so its results are redirected to this
            // activity; onDestroy detaches it again.
            mListLoader.setCallback(mListCallback);
        }

        // The helper reports back through onReady or onError on this activity.
        mFileSystemOpenHelper = FileSystemOpenHelper.forActivity(this, this);

        //Set action bar background
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.text_tertiary_light)));
        // Controls are hidden automatically two seconds after creation.
        SEApp.handler().postDelayed(new HideControlsTask(this), 2000);
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.text_secondary_light);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Temporary files are only cleared when the activity is really closing; on recreation the
        // list is handed to the new instance through saveState and must stay usable.
        if (isFinishing() && mAllImages != null) {
            CacheCleaner.clearTempFiles(mAllImages);
        }
        if (mListLoader != null) {
            mListLoader.setCallback(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState("allImages", mAllImages);
        if (mListLoader != null) {
            saveState("listLoader", mListLoader);
        }
        // Read back in onCreate as mSavedPosition so the same image is shown after recreation.
        outState.putInt("position", mViewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.forceMenuIcons(menu);
        getMenuInflater().inflate(R.menu.image_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Before onReady no file exists yet, so file actions are left to the superclass.
        if (mAllImages == null) {
            return super.onOptionsItemSelected(item);
        }
        // Rejects a page without a matching file, for example page 3 of a three-item list.
        if (mAllImages.size() <= mViewPager.getCurrentItem()) {
            return false;
        }
        final SEFile file = mAllImages.get(mViewPager.getCurrentItem());


        switch (item.getItemId()) {
            case R.id.action_share:
                mOpenManager.share(Arrays.asList(file), getFileSystem());
                return true;
            case R.id.action_properties:
                Intent showDetails = new Intent(this, FilePropertiesActivity.class);
                showDetails.putExtra("fsdescriptor", getFileSystem().getDescriptor());
                showDetails.putExtra("file1", file);
                startActivity(showDetails);
                return true;
            case R.id.action_delete:

                // DeleteCallback receives the result of the delete operation.
                OperationHelper.delete(this, getFileSystem(), Arrays.asList(file), new DeleteCallback(this));
                return true;
            case R.id.action_wallpaper:
                // Request code 1 is the value onActivityResult checks to recognise the crop
                // result.
                Utils.launchCropIntent(this, file, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Utils.processCropperIntent(this, data, resultCode);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window loses focus the action bar is shown again, so it does not stay hidden
        // behind a dialog or another window.
        if (!hasFocus) {
            getSupportActionBar().show();
        }
    }

    public void toggleFullScreen() {

        // Whether the action bar is showing serves as the full-screen state, so hiding and showing
        // always flip both together.
        if (getSupportActionBar().isShowing()) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        int visibilityStatus = getWindow().getDecorView().getSystemUiVisibility();
        // OR adds only the stored bits and keeps the layout flags set in onCreate; showSystemUI
        // removes exactly these bits with AND NOT.
        visibilityStatus |= mWindowFlags;
        getWindow().getDecorView().setSystemUiVisibility(visibilityStatus);

        getSupportActionBar().hide();
    }

    private void showSystemUI() {
        int visibilityStatus = getWindow().getDecorView().getSystemUiVisibility();
        visibilityStatus &= ~mWindowFlags;
        getWindow().getDecorView().setSystemUiVisibility(visibilityStatus);

        getSupportActionBar().show();
    }

    @Override
    protected void setWindowBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }


    public void closeActivity() {

    }

    public void adjustControllersForLiveStream(boolean isLive) {

    }

    public void updateClosedCaption(int ms) {
    }

    public void setImage(Bitmap bitmap) {
    }

    public void setLine1(String text) {

    }

    public void setLine2(String text) {

    }

    public void setPlaybackStatus(int state) {
    }

    public void setStreamType(int type) {
    }

    public void updateSeekbar(int progress, int duration) {

    }

    public void updateControllersStatus(boolean enabled) {

    }

    public void showLoading(boolean visible) {

    }

    private int mSavedPosition = -1;

    void showImages() {
        // File callbacks can arrive after the activity is gone, and touching the pager then would
        // fail.
        if (isDestroyed()) return; //Dont do anything
        // The first call replaces the loading adapter with a PhotoAdapter, while later calls only
        // refresh the existing one.
        if (mViewPager.getAdapter() instanceof PhotoAdapter) {
            PhotoAdapter adapter = (PhotoAdapter) mViewPager.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            PhotoAdapter adapter = new PhotoAdapter(this, getFragmentManager());
            mViewPager.setAdapter(adapter);
        }
        // A saved page wins once: for example a saved value of 4 shows page 4, and the reset to -1
        // means later calls go back to the index of mFile.
        int position = mSavedPosition >= 0 ? mSavedPosition : mAllImages.indexOf(mFile);
        mSavedPosition = -1;
        // Passing false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(position, false);
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }

    public FileSystem getLocalFileSystem() {
        return mLocalFileSystem;
    }

    public SEFile getCurrentFile() {
        // Only valid once mAllImages is set and the pager's current index lies within it.
        return mAllImages.get(mViewPager.getCurrentItem());
    }

    @Override
    public void onError(Exception e) {
        mLoadingFragment.onError(e);
    }

    @Override
    public void onReady(List<SEFile> files, FileSystem fs) {
        mFileSystem = fs;
        // The first opened file is the one shown initially and is found in the list by indexOf.
        mFile = files.get(0);
        // A local source doubles as the local file system, while a remote one is paired with the
        // shared public local instance.
        if (fs.getLocationType() == SEFile.LocationType.LOCAL) {
            mLocalFileSystem = fs;
        } else {
            mLocalFileSystem = LocalFileSystem.publicInstance();
        }
        // Copied into a new ArrayList so the viewer keeps its own list, separate from the one
        // passed in.
        if (mAllImages == null) mAllImages = new ArrayList<>(files);
        showImages();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        if (false) {
            OpenManager.prepareFileForCast(getIntent(), getCurrentFile(), mFileSystem);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The cast player fragment of the activity, added on first use (as MusicPlayer and VideoCast
     * keep theirs).
     */
    static VideoCastControllerFragment getCastPlayer(ImageViewer activity) {
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment is looked up by the tag "task", so repeated calls reuse the fragment
        // already added instead of stacking new ones.
        VideoCastControllerFragment player = (VideoCastControllerFragment) fm.findFragmentByTag("task");
        if (player == null) {
            player = new VideoCastControllerFragment();
            // commitNow attaches the fragment synchronously, so it is already in place when the
            // caller uses it straight away.
            fm.beginTransaction().add(player, "task").commitNow();
        }
        return player;
    }

    /**
     * Sends the image shown at the moment a cast application connects; the other consumer events
     * keep the library's default behaviour.
     */
    static class CastCallback extends VideoCastConsumerImpl {
        final ImageViewer activity;

        CastCallback(ImageViewer activity) {
            this.activity = activity;
        }

        @Override
        public void onCastAvailabilityChanged(boolean castAvailable) {
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {

            // The cast bundle is built from the activity's intent, the current page's file and the
            // activity's file system, so this needs the image list to be loaded already.
            Bundle toPass = OpenManager.prepareFileForCast(activity.getIntent(), activity.getCurrentFile(), activity.mFileSystem);

            getCastPlayer(activity).play(toPass, true, 0);
        }
    }
}
