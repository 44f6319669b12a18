/*
 * Shows a properties screen for one file, a folder, or a multi-selection as a tabbed parallax
 * pager, picking folder tabs or file tabs from the target and adding an attributes tab for root
 * files. launch packs the target into the intent, and onCreate reads it back and opens the file
 * system asynchronously. Once both the file system and the pager's fragments exist, every fragment
 * gets the file system. For folders and multi-selections a FileTreeWalker runs on its own thread,
 * feeding fragment watchers and an image crawler whose images thumbnailCycler rotates through the
 * header picture. Walker and crawler are kept across recreation through saveState/getState, so a
 * running walk is reused rather than restarted.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.files.attributes.RootFileAttrFragment;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.ImageCrawler;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.files.stats.WalkerVisitorWatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkInsertTask;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.root.RootFileSystem;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailCallback;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.flaviofaria.kenburnsview.KenBurnsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePropertiesActivity extends ScrollViewPagerActivity
{

    /**
     * Sets exactly one of the two extras: a multi-selection goes under FILE_LIST, a single
     * selected item under FILE1, and an empty selection falls back to the current path under
     * FILE1. For example, 3 selected items give a FILE_LIST of 3, 1 item gives FILE1 holding that
     * item, and 0 items give FILE1 holding path.
     */
    public static void launch(Context context,
            FileSystemDescriptor descriptor, SelectionData<SEFile> selection, SEFile path)
    {
        Intent intent = new Intent(context, FilePropertiesActivity.class);
        intent.putExtra("fsdescriptor", descriptor);

        if (selection.size() > 0) {
            if (selection.size() > 1)
                intent.putExtra(FILE_LIST, new ArrayList<SEFile>(selection.items));
            else
                intent.putExtra(FILE1, selection.first());
        } else {
            intent.putExtra(FILE1, path);
        }

        context.startActivity(intent);
    }

    private static final String FILE1 = "file1";
    private static final String FILE_LIST = "file_list";
    private OpenManager openManager;
    ImageCrawler imageCrawler;
    FileTreeWalker walker;
    SEFile file;
    List<SEFile> files;
    /**
     * Holds the file-system-ready work until the pager has fragments. Whichever comes second,
     * onReady or the first pre-draw, runs it and clears it, so it runs once.
     */
    Runnable pendingRunnable;
    ParallaxPagerAdapter pagerAdapter;
    FileSystemDescriptor descriptor;
    FileSystem fileSystem;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The descriptor is read before the open helper starts, and the menu handlers work with
        // the file system that the helper returns.
        descriptor = getIntent().getParcelableExtra("fsdescriptor");

        // If getAdapter already called extractFiles, the null guard turns this call into a no-op.
        extractFiles();
        // A single target shows its display name, and a multi-selection shows the item_count
        // plural for the list size, e.g. the plural for 3 with three files.
        if (file != null)
            setTitle(file.getDisplayName());
        else
            setTitle(ResUtils.getQuantity(R.plurals.item_count, files.size()));

        openManager = new OpenManager();
        // A crawler saved by onSaveInstanceState is reused, so images found before recreation are
        // kept. A new one is made only when nothing was saved.
        imageCrawler = getState("crawler");

        if (imageCrawler == null)
            imageCrawler = new ImageCrawler();

        FileSystemOpenHelper.forActivity(this, new FileSystemOpenHelper.EventListener()
        {
            @Override
            public void onError(Exception e)
            {
                SELog.w(e);
                showFatalError(e.getMessage());
            }


            @Override
            public void onReady(final List<SEFile> list, final FileSystem system)
            {
                // fileSystem is set before invalidateOptionsMenu, so onPrepareOptionsMenu sees it
                // non-null and lets the menu show.
                fileSystem = system;
                invalidateOptionsMenu();
                pendingRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only the first opened file is passed on, so the list from the helper
                        // must hold at least one entry.
                        onFileSystemOpen(system, descriptor, list.get(0));
                    }
                };

                // If the pager already built fragments, the work runs now. Otherwise the pre-draw
                // listener below runs it once the pager is about to draw.
                if (pagerAdapter.getFragments().size() > 0) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }
            }
        });

        // This is a one-shot listener that removes itself on the first pre-draw. Returning false
        // skips that single frame, and any work left by an earlier onReady runs before it.
        viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }
                viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }


    /**
     * Extras are read only while both fields are null. With intents built by launch, one field
     * gets the target or targets and the other stays null.
     */
    void extractFiles()
    {
        if (file == null && files == null) {
            file = getIntent().getParcelableExtra(FILE1);
            files = getIntent().getParcelableArrayListExtra(FILE_LIST);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu exists only for a single target, and returning false leaves a multi-selection
        // with no options menu.
        if (file != null) {
            getMenuInflater().inflate(R.menu.properties_menu, menu);
            menu.findItem(R.id.action_open_with).setVisible(!file.isDirectory());
            menu.findItem(R.id.action_add_to_bookmarks).setVisible(file.isDirectory());
            MenuItem nomediaItem = menu.findItem(R.id.action_nomedia);
            // The .nomedia toggle appears only for local directories, or virtual ones backed by a
            // local file, and is hidden at the storage root. Its check mark mirrors whether a
            // .nomedia file exists in the folder right now.
            if (file.isDirectory() &&
                    (file instanceof LocalFile || file instanceof VirtualFile)) {
                LocalFile nsf = (file instanceof VirtualFile)
                        ? (LocalFile) ((VirtualFile) file).getRealFile()
                        : (LocalFile) file;

                if (file.getPath().equals(nsf.getStorage().getPath()))
                    nomediaItem.setVisible(false);
                else {
                    nomediaItem.setVisible(true);
                    nomediaItem.setChecked(new File(file.getPath(), ".nomedia").exists());
                }
            } else
                nomediaItem.setVisible(false);

            Utils.forceMenuIcons(menu);
            return true;
        }

        return false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu stays hidden until the file system is open. invalidateOptionsMenu in onReady
        // makes this check run again.
        return fileSystem != null && file != null;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                openManager.share(Arrays.asList(file), fileSystem);
                break;
            case R.id.action_open_with:
                openManager.openWithPrompt(file, fileSystem, null);
                break;
            case R.id.action_add_to_bookmarks:
                BookmarkInsertTask task = new BookmarkInsertTask(Arrays.asList(file), fileSystem.getDescriptor());
                task.execute();
                break;
            case R.id.action_create_shortcut:
                Utils.createShortcut(this, file, fileSystem);
                break;
            case R.id.action_copy_name:
                Utils.copyToSystemClipboard("name", file.getName());
                break;
            case R.id.action_copy_path:
                Utils.copyToSystemClipboard("path", file.getPath());
                break;
            case R.id.action_nomedia:
                // The new state is the inverse of the current check. The file work runs on
                // AsyncTask's serial executor, off the UI thread.
                final boolean noMedia = !item.isChecked();
                // A virtual file is resolved to its real file, so the marker is written in the
                // backing directory.
                final SEFile target = file instanceof VirtualFile ? ((VirtualFile) file).getRealFile() : file;

                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            Utils.setNoMedia(target, noMedia);
                        } catch (SEException e) {
                            SEApp.toast(e.getMessage());
                            SELog.w(e);
                        }
                    }
                });

                // The check mark changes right away, without waiting for the background task. On
                // failure the toast reports the error while the item still shows the requested
                // state.
                item.setChecked(noMedia);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The watcher is detached before the crawler is kept, so the saved crawler holds no
        // callback into this instance; onResume (same instance) or startTreeWalker (new one)
        // attaches it again.
        imageCrawler.setWatcher(null);
        saveState("crawler", imageCrawler);
        saveState("walker", walker);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The watcher is attached again only when a walk exists, matching the detach in
        // onSaveInstanceState.
        if (walker != null)
            imageCrawler.setWatcher(walkerWatcher);
        // Rotation restarts only if images are already known and no run is scheduled, so resuming
        // does not schedule it twice.
        if (imageCrawler.count() > 0 && !thumbnailCycler.isSheduled())
            thumbnailCycler.run();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The cycler is always cancelled. The walker is cancelled only when the activity is
        // finishing, so a configuration change leaves it running for the new instance to pick up
        // from saved state.
        thumbnailCycler.cancel();
        if (isFinishing() && walker != null)
            walker.cancel();
    }


    @Override
    protected ParallaxPagerAdapter getAdapter()
    {
        // The adapter is chosen once. Directories and multi-selections (file is null) get the
        // folder tabs, and a plain file gets the file tabs. extractFiles is called here because
        // this can run before onCreate's own call.
        if (pagerAdapter == null) {
            extractFiles();
            if (file != null ? file.isDirectory() : true)
                pagerAdapter = new FolderInfoAdapter(this, getFragmentManager());
            else
                pagerAdapter = new FileInfoAdapter(this, getFragmentManager());
        }

        return pagerAdapter;
    }


    /**
     * The file parameter is the first file from the open helper and shadows the field. The logo
     * shows its thumbnail, or the first list entry's when it is null, and every existing fragment
     * is told the file system is ready.
     */
    void onFileSystemOpen(FileSystem system, FileSystemDescriptor descriptor, SEFile file)
    {
        SELog.d();
        ThumbnailManager.getInstance().displayThumbnail(file != null ? file : files.get(0), system, logoView);

        SparseArray<PropertiesFragment> fragments = pagerAdapter.getFragments();
        for (int i = 0; i < fragments.size(); i++)
            fragments.get(i).onFileSystemReady(file, system);

        // A plain file seeds the crawler with itself so the header shows its own big picture. The
        // count check keeps a restored crawler from getting the file twice.
        if (file != null && file.isFile() && imageCrawler.count() == 0) {
            imageCrawler.onVisit(file);
            thumbnailCycler.run();
        }

        // Only multi-selections and directories need a tree walk, since a single plain file has no
        // content to count.
        if (files != null || file.isDirectory())
            startTreeWalker(system);
    }


    void startTreeWalker(FileSystem system)
    {
        // A walker saved before recreation is reused as is, with its watchers and thread already
        // in place.
        walker = getState("walker");

        if (walker == null) { // Brand new walker
            List<SEFile> list = new ArrayList<>();
            if (file != null)
                list.add(file);
            else
                list.addAll(files);

            walker = new FileTreeWalker(list, system);

            // Each fragment that supplies a watcher gets the walk's visits, and fragments
            // returning null are skipped.
            SparseArray<PropertiesFragment> fragments = pagerAdapter.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                WalkerVisitor watcher = fragments.get(i).getWalkerWatcher();
                if (watcher != null)
                    walker.addWatcher(watcher);
            }

            // When folder images are turned off, the stub collects nothing (onVisit returns false)
            // but still forwards onFinish to the crawler, so the crawler sees the walk end either
            // way.
            if (Preferences.get("show_images_in_folder_props", true))
                walker.addWatcher(imageCrawler);
            else
                walker.addWatcher(new WalkerVisitor()
                {
                    @Override
                    protected boolean onVisit(SEFile file)
                    {
                        return false;
                    }


                    @Override
                    public void onFinish()
                    {
                        imageCrawler.onFinish();
                    }
                });

            // The walk runs on its own thread, so watcher callbacks arrive off the UI thread.
            new Thread(walker).start();
        }

        // The crawler watcher is attached on both paths. A walk that already finished, such as one
        // saved before recreation, is reported to the fragments at once, since its finish may have
        // happened before this watcher was attached.
        imageCrawler.setWatcher(walkerWatcher);
        if (walker.isFinished())
            onWalkerFinished(walker);
    }

    /**
     * Links crawler events to the UI. A visit starts the cycler if it is idle, and the finish
     * event is posted to the UI thread before the fragments are updated.
     */
    WalkerVisitorWatcher walkerWatcher = new WalkerVisitorWatcher()
    {
        @Override
        public void onVisit(SEFile file)
        {
            if (!thumbnailCycler.isSheduled())
                thumbnailCycler.run();
        }


        @Override
        public void onFinish()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onWalkerFinished(walker);
                }
            });
        }
    };


    void onWalkerFinished(FileTreeWalker walker)
    {
        SparseArray<PropertiesFragment> fragments = pagerAdapter.getFragments();

        for (int i = 0; i < fragments.size(); i++)
            fragments.get(i).onWalkerFinished(walker);
    }

    ScheduledRunnable thumbnailCycler = new ScheduledRunnable(10000L)
    {
        // Position of the image now shown in the header, or -1 before the first one.
        private int index = -1;

        @Override
        protected void runBitchRun()
        {
            // Advances with wrap-around. With 3 images and index 2 the next is 0. With 1 image and
            // index 0 the next is 0, equal to index, so the single image is not loaded again. With
            // 0 images the next is 0, which is not below the count, so the run returns.
            int _index = (index + 1 >= imageCrawler.count()) ? 0 : index + 1;

            if (_index >= imageCrawler.count() || _index == index)
                return;

            final SEFile file = imageCrawler.getFile(_index);

            // The header uses BIG_PICTURE quality, and these large images are kept out of the
            // cache. The view is tagged with the file identity before display.
            ThumbnailManager.getInstance().getThumbnail(file, fileSystem, new ThumbnailCallback()
            {
                @Override
                public void onThumbnailCreated(Thumbnail thumbnail)
                {
                    KenBurnsView view = getHeaderPicture();
                    view.setTag(file.getIdentity());
                    thumbnail.display(view);
                }


                @Override
                public void onFail()
                {

                }


                @Override
                public boolean putInCache()
                {
                    return false;
                }


                @Override
                public Quality getQuality()
                {
                    return Quality.BIG_PICTURE;
                }
            });

            // The index advances when the request is made, not when the thumbnail arrives, so an
            // image that fails is passed over on the next run.
            index = _index;
        }
    };


    /**
     * Returns null for a single target, because only multi-selections fill this list.
     */
    public List<SEFile> getFileList()
    {
        return files;
    }


    FileTreeWalker getFileTreeWalker()
    {
        return walker;
    }

    /**
     * Tabs for a single file are information and checksums. A root file gets an attributes tab
     * inserted at position 1 in both lists, keeping titles and fragment classes aligned by
     * position.
     */
    public static class FileInfoAdapter extends ParallaxPagerAdapter
    {
        final FilePropertiesActivity activity;
        private final List<String> titles = new ArrayList<>();
        private final List<Class<? extends ScrollTabHolderFragment>> fragmentClasses = new ArrayList<>();
        private final boolean rootFile;


        public FileInfoAdapter(FilePropertiesActivity activity, FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.activity = activity;
            // The file is read straight from FILE1, which is the extra set for single targets.
            SEFile file = activity.getIntent().getParcelableExtra(FILE1);

            titles.addAll(Arrays.asList(
                    ResUtils.getString(R.string.file_information),
                    ResUtils.getString(R.string.checksums)));

            fragmentClasses.addAll(Arrays.asList(
                    FilePropertiesFragment.class,
                    FileChecksumFragment.class));

            rootFile = RootFileSystem.isRootFile(file);

            if (rootFile) {
                titles.add(1, ResUtils.getString(R.string.file_attributes));
                fragmentClasses.add(1, RootFileAttrFragment.class);
            }
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }


        @Override
        public int getCount()
        {
            return fragmentClasses.size();
        }


        @Override
        protected PropertiesFragment instantiateFragment(int position)
        {
            // The position both picks the fragment class and is passed to the fragment, matching
            // the title at the same index.
            return (PropertiesFragment) PropertiesFragment.newInstance(activity, fragmentClasses.get(position), position);
        }
    }


    /**
     * Four tabs cover folder information, contents, file types and a top-20 ranking, plus the
     * attributes tab at position 1 for root targets.
     */
    public static class FolderInfoAdapter extends ParallaxPagerAdapter
    {
        final FilePropertiesActivity activity;
        private final List<String> titles = new ArrayList<>();
        private final List<Class<? extends ScrollTabHolderFragment>> fragmentClasses = new ArrayList<>();
        private final boolean rootFile;


        public FolderInfoAdapter(FilePropertiesActivity activity, FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.activity = activity;
            // For a multi-selection, the first selected file decides whether the root attributes
            // tab appears.
            SEFile file = activity.file == null ? activity.files.get(0) : activity.file;

            titles.addAll(Arrays.asList(
                    ResUtils.getString(R.string.folder_information),
                    ResUtils.getString(R.string.directory_content),
                    ResUtils.getString(R.string.file_types),
                    ResUtils.getString(R.string.top_x_list, 20)));

            fragmentClasses.addAll(Arrays.asList(
                    FolderPropertiesFragment.class,
                    ContentFragment.class,
                    TypeStatFragment.class,
                    RankingFragment.class));

            rootFile = RootFileSystem.isRootFile(file);

            if (rootFile) {
                titles.add(1, ResUtils.getString(R.string.file_attributes));
                fragmentClasses.add(1, RootFileAttrFragment.class);
            }
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }


        @Override
        public int getCount()
        {
            return fragmentClasses.size();
        }


        @Override
        protected PropertiesFragment instantiateFragment(int position)
        {
            return (PropertiesFragment) PropertiesFragment.newInstance(activity, fragmentClasses.get(position), position);
        }
    }
}
