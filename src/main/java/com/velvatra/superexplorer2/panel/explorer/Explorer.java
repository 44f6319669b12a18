/*
 * Drives one file-system panel: it opens a FileSystem on a worker thread, after a master-password
 * decrypt when needed, then lists directories on Browser threads, sorts entries by saved
 * per-directory metadata or a default comparator, and hands each result to a DisplayController as
 * a DirectoryInfo. Each screen change is wrapped in a SerialRunnable kept in recent. Later
 * appends, removals, updates and password prompts are added to it, so the latest state can be
 * replayed. The nested Observer batches file events, and broadcasts, a MediaStore observer and a
 * preference listener trigger re-sorts or refreshes. onAttach registers these hooks, onDetach
 * unregisters them, and close detaches from the file system.
 */
package com.velvatra.superexplorer2.panel.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEFileNotFoundException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.Cancelable;
import com.velvatra.superexplorer2.common.interfaces.CancelRunnable;
import com.velvatra.superexplorer2.common.interfaces.DisplayController;
import com.velvatra.superexplorer2.common.interfaces.Displayable;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.common.security.SecurityManagerCallback;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemEvent;
import com.velvatra.superexplorer2.filesystem.FileSystemObserver;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkInsertTask;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.filters.FileFilterWrapper;
import com.velvatra.superexplorer2.filesystem.filters.HiddenFileFilter;
import com.velvatra.superexplorer2.filesystem.filters.HiddenListFilter;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.root.Console;
import com.velvatra.superexplorer2.filesystem.local.root.RootFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.filesystem.storage.StoragesTable;
import com.velvatra.superexplorer2.panel.BrowseHistory;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;
import com.velvatra.superexplorer2.plugins.blacklist.BlackList;
import com.velvatra.superexplorer2.plugins.blacklist.BlacklistTask;
import com.velvatra.superexplorer2.plugins.media.MediaFileSystem;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.MergeSort;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Acts as the panel's Displayable and menu source, and as the FileSystemObserver the file system
 * reports to; onFileEvent passes every event to the private Observer, which batches it.
 */
public class Explorer implements Displayable, MenuInterface, FileSystemObserver {

    /**
     * Collects create, delete and move events for the directory on screen into two queues guarded
     * by lock, and lets refreshTask deliver them to the Explorer in batches instead of one display
     * call per event.
     */
    static class Observer implements FileSystemObserver {

        final Explorer explorer;
        final List<SEFile> pendingAdd;
        final List<SEFile> pendingRemove;
        final Object lock;

        /**
         * Built with the background looper's handler; the constructor starts it and stop() cancels
         * it when the Explorer closes.
         */
        private ScheduledRunnable refreshTask;

        public Observer(Explorer explorer) {
            this.explorer = explorer;
            this.lock = new Object();
            this.pendingAdd = new ArrayList<>();
            this.pendingRemove = new ArrayList<>();

            // Drains both queues inside one synchronized block, so an event that arrives during a
            // flush waits for the next run. While holding lock it calls onAppend and onRemove,
            // which are synchronized on the Explorer, so the lock order here is Observer.lock
            // first and then the Explorer monitor.
            this.refreshTask = new ScheduledRunnable(BackgroundLooper.handler(), 1000) {
                @Override
                protected void runBitchRun() {
                    synchronized (lock) {
                        if (pendingAdd.size() > 0) {
                            SELog.w("Appending new entries: ", pendingAdd.size());
                            // Entries queued for a directory that is no longer shown are dropped.
                            // The batch is a new list, so the clear() below cannot empty it.
                            List<SEFile> added = new ArrayList<>();
                            for (SEFile file : pendingAdd) {
                                // Example: with /sdcard/a on screen, a queued /sdcard/a/x.txt has
                                // parent path /sdcard/a and is appended; if the panel has since
                                // moved to /sdcard/b, it fails the test and is dropped.
                                if (explorer.currentDirectory != null
                                        && explorer.currentDirectory.directory.getPath().equals(file.getParentPath())) {
                                    added.add(file);
                                }
                            }
                            if (!added.isEmpty()) {
                                Observer.this.explorer.onAppend(added);
                            }
                            pendingAdd.clear();
                        }

                        if (pendingRemove.size() > 0) {
                            SELog.w("Clearing removal list");
                            // Removals need no directory test here, because onFileEvent queues an
                            // old file only when its parent matched the directory shown at that
                            // moment.
                            Observer.this.explorer.onRemove(new ArrayList<>(pendingRemove));
                            pendingRemove.clear();
                        }
                    }
                }
            };

            // Runs once at construction, so creating an Explorer, which builds this Observer in
            // its constructor, also starts the refresh task.
            refreshTask.run();
        }

        /**
         * Called from Explorer.close(); after it, queued entries are no longer delivered.
         */
        public void stop() {
            refreshTask.cancel();
        }

        @Override
        public void onFileEvent(FileSystemEvent event) {
            // Events that arrive before the first listing completes, while currentDirectory is
            // still null, are ignored rather than queued.
            if (explorer.currentDirectory != null) {
                final String currentDirectoryPath = explorer.currentDirectory.directory.getPath();
                SELog.d(event);

                switch (event.getType()) {
                    case CREATED:
                        SEFile newCreatedFile = event.getNewFile();
                        synchronized (lock) {
                            // A creation that matches a pending removal cancels that removal and
                            // adds nothing: a file deleted and created again within one batch
                            // leaves the list as it was. Otherwise the file is queued only if it
                            // is not already queued, lies directly in the shown directory and is
                            // not already in the displayed list.
                            if (!pendingRemove.remove(newCreatedFile)) {
                                if (!pendingAdd.contains(newCreatedFile)) {
                                    if (newCreatedFile.getParentPath().equals(currentDirectoryPath)) {
                                        if (!contains(newCreatedFile)) {
                                            pendingAdd.add(newCreatedFile);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case DELETED:
                    case MOVED:
                        synchronized (lock) {
                            // The source of a delete or move is queued for removal only when it
                            // sat in the directory shown when the event arrived.
                            if (event.getOldFile().getParentPath().equals(currentDirectoryPath))
                                pendingRemove.add(event.getOldFile());

                            // Deletes carry no new file, so this is null for them; for a move, the
                            // destination is queued for adding when it lands in the shown
                            // directory and is not already displayed, unless it cancels a pending
                            // removal.
                            SEFile newFile = event.getNewFile();
                            if (newFile != null) {
                                if (!pendingRemove.remove(newFile)) {
                                    if (newFile.getParentPath().equals(currentDirectoryPath)) {
                                        if (!contains(newFile)) {
                                            pendingAdd.add(newFile);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case MODIFIED:
                        // Modifications skip the batch queues and the directory check and go
                        // straight to onUpdate, which is dropped with a warning if recent is still
                        // null.
                        explorer.onUpdate(event.getOldFile(), event.getNewFile());
                        break;
                    case REOPEN:
                        // Runs the whole open sequence again, including the decrypt check; open()
                        // must have run before, because it is what sets openRunnable.
                        explorer.openRunnable.run();
                        break;
                }
            }
        }

        /**
         * Tests the list held by the current DirectoryInfo, using SEFile equality, so events
         * cannot add a row that is already shown.
         */
        boolean contains(SEFile file) {
            return explorer.currentDirectory != null && explorer.currentDirectory.files.contains(file);
        }
    }

    /**
     * Looks up the saved DirectoryMetadata for this directory identity and file-system id in the
     * dirinfo table. It returns the saved sort, or the preference default for panel index when
     * there is no row or the row has no sort. prepareForDisplay uses the same lookup but falls
     * back to the instance's defaultComparator.
     */
    public static OrderedComparator<SEFile> getComparator(int index, String directoryIdentity, FileSystemDescriptor descriptor) {

        DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
        DirectoryMetadata metadata = table.selectOne(new DirectoryMetadata()
                .setFileId(directoryIdentity)
                .setFileSystemId(descriptor.getId()));

        OrderedComparator<SEFile> sort = metadata != null ? metadata.getSort() : null;
        if (sort == null) {
            sort = Preferences.getDefaultComparator(index);
        }

        return sort;
    }

    /**
     * The Explorer creates two of these, so each can be registered with its own IntentFilter in
     * onAttach and unregistered on its own in onDetach.
     */
    static class BroadcastListener extends BroadcastReceiver {
        final Explorer explorer;

        BroadcastListener(Explorer explorer) {
            this.explorer = explorer;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // getAction() must not be null here: a switch on a null String throws
            // NullPointerException.
            switch (action) {
                case "com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE":
                    // Only changes to the dirinfo table rebuild the hidden-list filter;
                    // refreshBlacklistFilter also resets and refreshes the view if a listing is
                    // shown.
                    if ("dirinfo".equals(intent.getStringExtra("table_name"))) {
                        explorer.refreshBlacklistFilter();
                    }
                    break;

                case "com.velvatra.superexplorer2.ACTION_NOMEDIA":
                    SEFile.LocationType locationType = explorer.fileSystem.getLocationType();

                    // On local file systems a change to .nomedia markers is handled by listing the
                    // current directory again.
                    if (locationType == SEFile.LocationType.LOCAL) {
                        explorer.refresh();
                    }

                    else if (locationType == SEFile.LocationType.VIRTUAL
                            && explorer.fileSystem instanceof MediaFileSystem) {

                        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                    break;

                case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                    if (explorer.fileSystem.getLocationType() == SEFile.LocationType.VIRTUAL) {
                    }
                    break;
            }
        }
    }

    /**
     * Listens to MediaStore changes for a MediaFileSystem; onAttach registers it only for that
     * file-system type, which is what makes the cast in refreshTask hold.
     */
    static class MediaStoreObserver extends ContentObserver {
        final Explorer explorer;

        public MediaStoreObserver(Explorer explorer, Handler handler) {
            super(handler);
            this.explorer = explorer;
        }

        /**
         * Reads explorer.fileSystem only when the task runs. That is why this observer can be
         * built during the Explorer's field initialization, before the constructor has assigned
         * fileSystem.
         */
        private ScheduledRunnable refreshTask = new ScheduledRunnable(BackgroundLooper.handler(), 1000) {
            @Override
            protected void runBitchRun() {
                ((MediaFileSystem) explorer.fileSystem).reload();
                explorer.refresh();
            }
        };

        @Override
        public void onChange(boolean selfChange) {
            // Cancels any pending run before scheduling a new one with runDelayedOnce, so closely
            // spaced change notifications lead to a single reload and refresh.
            refreshTask.cancel(false);
            refreshTask.runDelayedOnce();
        }
    }

    /**
     * Set by onAttach and cleared by onDetach; close() notifies it only while it is set.
     */
    public interface CloseCallback {
        void onClosed(Explorer explorer);
    }

    /**
     * getContext supplies the context for the decrypt prompt, and onOpened is posted to the main
     * handler once the file system's roots are known.
     */
    public interface ExplorerOpenCallback {
        Context getContext();
        void onOpened(FileSystem fileSystem);
    }

    /**
     * Holds the result of one listing: the resolved directory, its sorted entries, quota,
     * comparator and view settings. Folder, file and size counters are computed once from the
     * entries and afterwards adjusted only through increment and decrement.
     */
    public static class DirectoryInfo {
        public SEFile directory;
        public LocalStorage storageDevice;
        public List<SEFile> files;
        public OrderedComparator<SEFile> comparator;
        public Quota quota;
        public int fileCount;
        public int folderCount;
        public long totalSize;
        public boolean dirty;
        public ListType listType;
        public boolean hasMetadata;
        /** True while a search is still filling the results. */
        public boolean loading;

        public DirectoryInfo(SEFile directory, List<SEFile> files, Quota quota, OrderedComparator<SEFile> comparator) {
            this.directory = directory;
            this.files = files;
            this.comparator = comparator;
            this.quota = quota;

            // Only non-directories add to totalSize. Example: a folder, a 10-byte file and a
            // 20-byte file give folderCount 1, fileCount 2 and totalSize 30.
            int fc = 0, ff = 0;
            long totalSize = 0;
            for (SEFile e : files) {

                if (e.isDirectory())
                    ff ++;
                else {
                    fc ++;
                    totalSize += e.getSize();
                }
            }

            this.fileCount = fc;
            this.folderCount = ff;
            this.totalSize = totalSize;
        }

        public boolean isEmpty() {
            return files.isEmpty();
        }

        public String getId() {
            return directory.getIdentity();
        }

        /**
         * Adjusts only the counters, not files; the caller keeps the list and the counters in step
         * when rows are appended or removed.
         */
        public void incrementFileCounter(SEFile file) {
            if (file.isDirectory())
                folderCount += 1;
            else {
                fileCount += 1;
                totalSize += file.getSize();
            }
        }

        public void decrementFileCounter(SEFile file) {
            if (file.isDirectory())
                folderCount -= 1;
            else {
                fileCount -= 1;
                totalSize -= file.getSize();
            }
        }

        public void increment(List<SEFile> files) {
            for (SEFile f : files)
                incrementFileCounter(f);
        }

        public void decrement(List<SEFile> files) {
            for (SEFile f : files)
                decrementFileCounter(f);
        }

        @Override
        public String toString() {
            return String.format("[%s][%d folders][%d files]", directory.getPath(), folderCount, fileCount);
        }

        /**
         * Builds the text from plural resources. Example: 2 folders and 0 files gives only the
         * folder phrase; 1 folder and 3 files gives the folder phrase, ", ", then the file phrase;
         * 0 and 0 gives the empty string resource.
         */
        public String getDescription() {
            if (folderCount + fileCount == 0)
                return ResUtils.getString(R.string.empty);
            else {
                StringBuilder builder = new StringBuilder();

                if (folderCount > 0) {
                    builder.append(ResUtils.getQuantity(R.plurals.folders_count, folderCount));
                    if (fileCount > 0)
                        builder.append(", ");
                }
                if (fileCount > 0)
                    builder.append(ResUtils.getQuantity(R.plurals.files_count, fileCount));

                return builder.toString();
            }
        }
    }

    /**
     * One thread per browse request. It resolves a path or SEFile to a directory, lists and
     * prepares it, and reports through onComplete, onFail or onRevert. interrupted records a
     * cancellation, so a listing that finishes after it is reverted instead of shown.
     */
    public static class Browser extends Thread {

        final Explorer explorer;
        SEFile file;
        String path;
        boolean interrupted;

        public Browser(Explorer explorer, SEFile file) {
            this.explorer = explorer;
            this.file = file;
        }

        public Browser(Explorer explorer, String path) {
            this.explorer = explorer;
            this.path = path;
        }

        @Override
        public void run() {
            // Shows the loading indicator before any resolving or listing starts.
            explorer.onBrowseStarted();

            try {

                // A Browser is built with either a file or a path; an empty path fails at once,
                // and "/" resolves to currentRoot through getFileInstance.
                if (file == null) {
                    if (Utils.isStringEmpty(path)) {
                        explorer.onFail(ResUtils.getString(R.string.cannot_resolve_directory));
                        return; // failed, provided path is empty
                    } else {
                        SEFile pathFile = SEFile.fromPath(path).setType(SEFile.Type.DIRECTORY);
                        file = explorer.getFileInstance(path, pathFile);
                    }
                }

                else if (file.getLocationType() == null)
                    file.setLocationType(explorer.fileSystem.getLocationType());

                // getFileInstance can yield null, for example for "/" while currentRoot is not set
                // yet, and that case is reported as an unresolvable directory.
                if (file == null)
                    explorer.onFail(ResUtils.getString(R.string.cannot_resolve_directory));
                else
                    browse();

            } catch (SEFileNotFoundException ex) {
                // search for closest existing parent directory
                recover(ex.getPath(), ex);

            } catch (InterruptedException | SEInterruptedException ex) {
                SELog.i(ex);
                explorer.onRevert();

            } catch (SEException ex) {
                // A failed listing of "/" on a local file system is not an error dialog: recover
                // falls back to the primary storage device.
                if ("/".equals(path) && explorer.fileSystem.getLocationType() == SEFile.LocationType.LOCAL)
                    recover(path, ex);
                else {
                    SELog.w(ex);
                    explorer.onFail(ex.getMessage());
                }
            }
        }

        /**
         * Shows the nearest readable directory and still reports the original error afterwards. If
         * recovery itself throws, only that second error is reported.
         */
        void recover(String newpath, Exception exception) {
            try {
                file = findClosestExistentDirectory(newpath);
                browse();
                explorer.onFail(exception.getMessage());
            } catch (Exception ee) {
                SELog.w(ee);
                explorer.onFail(ee.getMessage());
            }
        }

        void browse() throws SEException, InterruptedException {
            // When the controller takes the target through a plugin, the last listing is stored as
            // recent again without redrawing. If nothing is shown yet, the target's parent is
            // listed instead.
            if (explorer.controller != null && explorer.controller.tryOpenWithPlugin(file, false)) {

                if (explorer.currentDirectory != null) {
                    explorer.onComplete(explorer.currentDirectory, false); // restore last view without refreshing
                    return;
                }

                // current directory is null
                file = explorer.fileSystem.getParent(file);
            }

            path = file.getPath();
            // The cache is tried first. An empty cached list counts as a miss, so a really empty
            // directory is always listed again; only the fresh listing receives filterWrapper.
            List<SEFile> entries = explorer.fileSystem.listFromCache(file);
            if (entries == null || entries.isEmpty())
                entries = explorer.fileSystem.list(file, explorer.filterWrapper);

            // Checked after listing because the file-system call may finish normally even after
            // interrupt() was called.
            if (interrupted)
                explorer.onRevert();
            else {
                DirectoryInfo info = explorer.prepareForDisplay(file, entries);
                // The stored quota is updated only for the first listing of a network file system,
                // while currentDirectory is still null.
                updatePersistedQuotaIfNeeded(info);

                // The file system is told about the new directory before onComplete replaces
                // currentDirectory and shows it.
                explorer.fileSystem.onCurrentDirectoryChange(file);
                explorer.onComplete(info);
            }
        }

        /**
         * Network file systems go straight back to currentRoot. On a local file system, a failing
         * "/" (tested against the path field, not newpath) falls back to the primary storage
         * device.
         */
        SEFile findClosestExistentDirectory(String newpath) throws SEException {
            if (this.explorer.fileSystem.getLocationType() == SEFile.LocationType.NETWORK)
                return this.explorer.currentRoot;

            // local root: use primary storage
            if (("/".equals(path)) && this.explorer.fileSystem.getLocationType() == SEFile.LocationType.LOCAL) {

                LocalStorage storage = StorageManager.getInstance().getPrimaryStorageDevice();
                return new LocalFile((storage.getPath()), storage);
            } else {
                // search for closest existing parent directory
                String newpath2 = Utils.getParentPath(newpath);
                // Walks up the parents. Example: for missing /a/b/c it tries /a/b, then /a, and so
                // on until getParentPath returns null, returning the first candidate that exists
                // and is readable, or currentRoot if none is found.
                do {
                    SEFile candidate = explorer.getFileInstance(newpath2, SEFile.fromPath(newpath2).setType(SEFile.Type.DIRECTORY));
                    if (candidate.exists() && candidate.canRead())
                        return candidate;

                    newpath2 = Utils.getParentPath(newpath2);

                } while (newpath2 != null);

                return explorer.currentRoot;
            }
        }

        /**
         * Finds the persisted RemoteStorage row for this plugin and descriptor, and copies used
         * and total space from the fresh quota when the stored used space differs.
         */
        void updatePersistedQuotaIfNeeded(DirectoryInfo info) {
            if (explorer.currentDirectory == null
                    && explorer.fileSystem.getLocationType() == SEFile.LocationType.NETWORK) {

                RemoteStorage cloud = new RemoteStorage(explorer.plugin).setFileSystem(explorer.descriptor);
                StoragesTable storagesTable = (StoragesTable) SEDatabase.getInstance().getTable("storages");
                cloud = storagesTable.selectOne(cloud);

                Quota quota = info.quota;
                if (cloud != null && cloud.getUsedSpace() != quota.getUsedSpace()) {
                    // need to update persisted storage
                    cloud.setUsedSpace(quota.getUsedSpace());
                    cloud.setTotalSpace(quota.getTotalSpace());
                    storagesTable.update(cloud);
                }

                else SELog.e("Storage with quota to update is null!");
            }
        }

        /**
         * The flag is set as well as the thread interrupt, so browse() sees the cancellation even
         * when the file-system call does not throw.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            interrupted = true;
        }
    }

    /**
     * Re-sorts and redraws the current entries without listing the directory again; prefListener
     * runs it on a new thread when folders_first changes.
     */
    public static class ContentRefresh implements Runnable {
        final Explorer explorer;

        public ContentRefresh(Explorer explorer) {
            this.explorer = explorer;
        }

        @Override
        public void run() {
            if (explorer.currentDirectory != null) {
                try {
                    DirectoryInfo info = explorer.prepareForDisplay(
                            explorer.currentDirectory.directory,
                            explorer.currentDirectory.files);
                    explorer.onComplete(info);

                } catch (Exception e) {
                    SELog.w(e);
                }
            }
        }
    }

    /**
     * Attaches to the file system and creates the Observer, which starts its refresh task at once.
     * allowBackToRoot starts from the stored preference, defaulting to false.
     */
    private Explorer(FileSystem fileSystem) {

        this.fileSystem = fileSystem;
        this.fileSystem.onAttach(this);

        this.descriptor = fileSystem.getDescriptor().copy();
        this.fileObserver = new Observer(this);

        this.history = new BrowseHistory();
        this.handler = SEApp.handler();
        this.filterWrapper = new FileFilterWrapper();
        this.contentChangeReceiver = new BroadcastListener(this);
        this.mediaScanReceiver = new BroadcastListener(this);
        this.allowBackToRoot = Preferences.get("allow_back_to_root", false);
    }

    public Explorer(StoragePlugin plugin, FileSystem fileSystem) {
        this(fileSystem);

        this.plugin = plugin;
    }

    /**
     * The Explorer attaches to the file system the plugin creates from the given one, not to the
     * argument itself.
     */
    public Explorer(BrowserPlugin plugin, FileSystem fileSystem, FileSystemDescriptor descriptor) {
        this(plugin.createFileSystem(fileSystem, descriptor));

        this.plugin = plugin;
    }

    /**
     * Shares the other explorer's FileSystem object; each explorer calls onAttach on it.
     */
    protected Explorer(Explorer explorer) {
        this(explorer.fileSystem);

        this.plugin = explorer.plugin;
    }

    public Explorer(LocalFileSystem localFileSystem) {
        this((FileSystem) localFileSystem);
    }

    public StoragePlugin getPlugin() {
        return plugin;
    }

    /**
     * The default is also saved per panel index, which is where setController and getComparator
     * read it back.
     */
    public void setDefaultComparator(OrderedComparator<SEFile> comparator, int index) {
        this.defaultComparator = comparator;
        Preferences.saveDefaultComparator(index, comparator);
    }

    /**
     * Falls back to a plain ListItemDecorator when there is no plugin or the plugin returns none.
     */
    public ListItemDecorator getItemDecorator() {
        ListItemDecorator decorator = plugin != null ? this.plugin.getListItemDecorator() : null;
        return decorator != null ? decorator : new ListItemDecorator();
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public FileSystemDescriptor getFileSystemDescriptor() {
        return descriptor.copy();
    }

    /**
     * Without a plugin, the icon comes from the current directory's storage device.
     * prepareForDisplay sets that only for local directories, so the icon is null before the first
     * listing and for other location types.
     */
    @Override
    public Drawable getIcon(Variant variant) {
        return plugin == null ?
                (this.currentDirectory == null ||
                        this.currentDirectory.storageDevice == null
                        ? null : this.currentDirectory.storageDevice.getIcon(variant))
                : plugin.getIcon(descriptor, variant);
    }

    @Override
    public CharSequence getLabel() {
        return fileSystem.getName();
    }

    @Override
    public long getId() {
        // Every explorer reports id 0.
        return 0;
    }

    /**
     * The whole sequence is kept in openRunnable so that a REOPEN event and the retry button can
     * rerun it with the same callback and path.
     */
    public void open(final ExplorerOpenCallback callback, final String path) {
        openRunnable = new Runnable() {
            @Override
            public void run() {
                // A decrypt prompt is needed only when the password mode is 2, a stored password
                // is present and the descriptor is not yet marked decrypted.
                boolean shouldDecryptFileSystem = descriptor.getPasswordMode() == 2
                        && !Utils.isStringEmpty(descriptor.getPassword());
                if (shouldDecryptFileSystem && !descriptor.isDecrypted()) {
                    SolidSecurityManager.getInstance().decrypt(callback.getContext(), new SecurityManagerCallback() {
                        @Override
                        public void onFinish(String... passwords) {
                            // The first returned password replaces the stored one and the
                            // descriptor is marked decrypted, so later reruns open without
                            // prompting.
                            descriptor.setPassword(passwords[0]);
                            descriptor.markDecrypted();
                            startOpenThread(callback, descriptor, path);
                        }

                        @Override
                        public void onError(String error) {
                            onFail(error);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the prompt closes the explorer rather than leaving it
                            // half opened.
                            close();
                        }

                        @Override
                        public String getPasswordPromptMessage() {
                            return ResUtils.getString(R.string.enter_master_password_for_storage);
                        }

                        @Override
                        public String getFingerprintPromptMessage() {
                            return ResUtils.getString(R.string.confirm_fingerprint_for_storage_access);
                        }
                    }, descriptor.getPassword());

                } else {
                    startOpenThread(callback, descriptor, path);
                }
            }
        };

        openRunnable.run();
    }

    /**
     * Opens the file system on a new thread: progress UI, filters and descriptor first, then
     * openFileSystem, roots, the onOpened callback and the first browse.
     */
    protected void startOpenThread(final ExplorerOpenCallback callback, final FileSystemDescriptor descriptor, final String path) {
        openThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Clears opened while reopening, so browse calls made during this time are
                    // ignored.
                    if (opened) {
                        opened = false;
                    }

                    // Whatever the progress dialog reports, the explorer is closed.
                    final DisplayController.ResultReceiver receiver = new DisplayController.ResultReceiver() {
                        @Override
                        public void result(boolean success, DisplayController.Input result) {
                            close();
                        }
                    };


                    // A local file system shows no progress and only rebuilds the blacklist
                    // filter; every other location type shows a progress dialog with its own
                    // message.
                    switch (fileSystem.getLocationType()) {
                        case LOCAL:
                            refreshBlacklistFilter();
                            break;
                        case VIRTUAL:
                            showInitializationProgress(R.string.processing, ResUtils.getString(R.string.please_wait) + "...", receiver);
                            break;
                        case USB:
                            showInitializationProgress(R.string.processing, ResUtils.getString(R.string.opening_filesystem) + "...", receiver);
                            break;
                        case ARCHIVE:
                            showInitializationProgress(R.string.processing, ResUtils.getString(R.string.opening_archive) + "...", receiver);
                            break;
                        case NETWORK:
                            String cx = ResUtils.getString(R.string.connecting_to_x, descriptor.getDisplayName()) + "...";
                            showInitializationProgress(R.string.processing, cx, receiver);
                            break;
                    }

                    // The hidden-file filter and the descriptor are set before openFileSystem, so
                    // the first listings already use them.
                    setShowingHiddenFilesEnabled(Preferences.showHiddenFiles());
                    fileSystem.setDescriptor(Explorer.this.descriptor);

                    // Blocks this thread until the file system is open. When the password prompt
                    // is refused, the wait is failed and this open thread is interrupted.
                    SEFile newRoot = fileSystem.openFileSystem(new OpenCallback() {
                        @Override
                        protected void promptPassword(String prompt, boolean persist, final SynchronousBrace<Password> errorHandler) {
                            requestInput(prompt, persist, new DisplayController.ResultReceiver() {
                                @Override
                                public void result(boolean success, DisplayController.Input result) {
                                    if (success) {
                                        errorHandler.sendSuccess(new Password(result.toString(), result.remember));
                                    } else {
                                        errorHandler.sendFail();
                                        openThread.interrupt();
                                    }
                                }
                            });
                        }
                    });

                    // An empty roots list throws IndexOutOfBoundsException, which falls through to
                    // the generic catch and shows the unknown-error message.
                    currentRoot = fileSystem.getRoots().get(0);
                    // onOpened is posted to the main handler instead of running on this worker
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onOpened(fileSystem);
                        }
                    });

                    // opened must be true before browse is called, because both browse methods do
                    // nothing while it is false.
                    opened = true;
                    invalidated = false;

                    if (path == null)
                        browse(newRoot);
                    else
                        browse(path);


                } catch (SEInterruptedException ex) {
                    // An interrupted open closes quietly; an SEException offers a retry; any other
                    // exception shows a generic error.
                    close();

                } catch (SEException ex) {
                    SELog.w(ex);
                    onFailWithRetry(ex.getMessage());

                } catch (Exception ex) {
                    SELog.e(ex);
                    onFail(ResUtils.getString(R.string.unknown_error));
                }
            }
        };
        openThread.start();
    }

    /**
     * May be null; every display runnable checks it before use, except invalidate and the plugin
     * branch of onMenuItemSelected.
     */
    DisplayController controller;

    protected boolean opened;
    boolean closed;
    boolean invalidated;
    final FileSystemDescriptor descriptor;

    DirectoryInfo currentDirectory;

    protected SEFile currentRoot;
    /**
     * The last file made by create, recorded before its result is sent, so verifyCreatedFile can
     * recognise the matching create event.
     */
    SEFile createdFile;
    protected OrderedComparator<SEFile> defaultComparator;
    FileSystem fileSystem;

    StoragePlugin plugin;
    private Observer fileObserver;
    private BrowseHistory history;
    private Browser browser;
    private FileFilter hiddenFileFilter;
    private FileFilter blacklistFilter;
    FileFilterWrapper filterWrapper;
    /**
     * Built in a field initializer, before the constructor body assigns fileSystem; the observer
     * reads fileSystem only when it runs.
     */
    private MediaStoreObserver mediaStoreObserver = new MediaStoreObserver(this, BackgroundLooper.handler());
    private BroadcastListener contentChangeReceiver;
    private BroadcastListener mediaScanReceiver;
    private boolean allowBackToRoot;

    Runnable openRunnable;
    Thread openThread;

    CloseCallback closeCallback;

    Handler handler;
    /**
     * The latest screen state; replaced by the show, revert, fail and progress methods and
     * extended by the append, remove, update and input methods.
     */
    private Displayable.SerialRunnable recent;

    /**
     * Must run before events are wanted: it registers both receivers, the preference listener,
     * this explorer as the file-system observer and the close watcher.
     */
    public void onAttach(Context context, CloseCallback callback) {
        IntentFilter filter1 = new IntentFilter("com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE");
        filter1.addAction("com.velvatra.superexplorer2.ACTION_NOMEDIA");
        context.registerReceiver(contentChangeReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // ACTION_MEDIA_SCANNER_FINISHED carries a file URI, and an intent with data matches only a
        // filter that declares its scheme.
        filter2.addDataScheme("file");
        context.registerReceiver(mediaScanReceiver, filter2);

        this.closeCallback = callback;
        Preferences.register(prefListener);
        fileSystem.setFileSystemObserver(this);

        // Closes the explorer when the file system reports that it closed.
        fileSystem.setCloseWatcher(new FileSystem.CloseWatcher() {
            @Override
            public void onClose() {
                close();
            }
        });

        if (fileSystem instanceof MediaFileSystem)
            context.getContentResolver().registerContentObserver(((MediaFileSystem) fileSystem).getBaseUri(), true, mediaStoreObserver);
    }

    /**
     * Undoes onAttach; an exception while unregistering the receivers is logged. Because
     * closeCallback is cleared, a later close() notifies nobody.
     */
    public void onDetach(Context context) {
        try {
            context.unregisterReceiver(contentChangeReceiver);
            context.unregisterReceiver(mediaScanReceiver);
        } catch (Exception e) {
            SELog.e(e);
        }
        this.closeCallback = null;
        Preferences.unregister(prefListener);

        if (fileSystem instanceof MediaFileSystem)
            context.getContentResolver().unregisterContentObserver(mediaStoreObserver);
    }

    /**
     * Marks the explorer closed, stops event batching and detaches from the file system before
     * notifying the close callback.
     */
    public void close() {
        closed = true;
        this.fileObserver.stop();
        if (this.fileSystem != null) {
            this.fileSystem.setFileSystemObserver(null);
            this.fileSystem.setCloseWatcher(null);
            this.fileSystem.onDetach(this);
        }
        if (this.closeCallback != null)
            this.closeCallback.onClosed(this);
    }

    /**
     * On local storage, going back to currentRoot takes the place of closing; other file systems
     * close.
     */
    public void closeOrBrowseUpIfLocal() {
        if (fileSystem.getLocationType() == SEFile.LocationType.LOCAL) {
            browse(currentRoot);
        } else close();
    }

    /**
     * Needs a controller, as showLoadingIndicator is called on it directly; the opening thread
     * clears the flag once the file system is open.
     */
    public void invalidate() {
        this.invalidated = true;

        // show loading indicator
        this.controller.showLoadingIndicator();
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * True only once the file system is open and a listing has been shown.
     */
    public boolean isOpen() {
        return opened && currentDirectory != null;
    }

    public boolean isLocal() {
        return fileSystem.getLocationType() == SEFile.LocationType.LOCAL;
    }

    public SEFile getCurrentRoot() {
        return currentRoot;
    }

    /**
     * Returns null when the file system has no roots list or any root in it is null.
     */
    public List<SEFile> getFileSystemRoots() {
        List<SEFile> roots = fileSystem.getRoots();

        if (roots != null) {
            for (SEFile root : roots) {

                if (root == null) {
                    roots = null;
                    break;
                }
            }
        }

        return roots;
    }

    public boolean worksOn(FileSystemDescriptor descriptor) {
        return this.descriptor.equals(descriptor);
    }

    /**
     * Names are trimmed: " docs " becomes "docs".
     */
    public Cancelable createDirectory(String directoryName, AsyncResultReceiver<Boolean> receiver) {
        return create(directoryName.trim(), receiver, true);
    }

    public Cancelable createEmptyFile(String fileName, AsyncResultReceiver<Boolean> receiver) {
        return create(fileName.trim(), receiver, false);
    }

    public boolean verifyCreatedFile(SEFile file) {
        return file.equals(createdFile);
    }

    /**
     * Fails at once when nothing is listed. Otherwise it creates the entry on a new thread inside
     * the directory shown when that thread runs, and returns the runnable as its Cancelable;
     * createdFile is recorded even when mkdir or mkfile returns false.
     */
    private Cancelable create(final String fileName, final AsyncResultReceiver<Boolean> receiver, final boolean directory) {
        if (currentDirectory == null) {
            receiver.sendFail(SEException.notInitialized());
            return null;
        } else {
            CancelRunnable runnable = new CancelRunnable() {
                @Override
                protected void runBitchRun() {
                    SEFile currentDir = currentDirectory.directory;

                    if (currentDir.exists()) {
                        String newPath = Utils.appendPathSegment(currentDir.getPath(), fileName);

                        try {
                            SEFile file = SEFile.fromPath(newPath).setType(directory ? SEFile.Type.DIRECTORY : SEFile.Type.FILE);

                            // The type is copied from the template onto the file-system instance,
                            // so mkdir or mkfile gets the entry kind that was asked for.
                            SEFile newFile = fileSystem.getFileInstance(newPath, file).setType(file.getType());

                            boolean result = directory ? fileSystem.mkdir(newFile) : fileSystem.mkfile(newFile);

                            createdFile = newFile;
                            receiver.sendSuccess(result);

                        } catch (SEException ex) {
                            receiver.sendFail(ex);
                        }
                    } else {
                        receiver.sendFail(SEException.dirNotFound(currentDir.getPath()));
                    }
                }
            };
            new Thread(runnable).start();
            return runnable;
        }
    }

    /**
     * Runs the rename on its own thread and returns the runnable as the Cancelable; the file
     * system's result is passed on as the success value.
     */
    public Cancelable rename(final SEFile file, final String newName, final AsyncResultReceiver<Boolean> receiver) {
        CancelRunnable runnable = new CancelRunnable() {
            @Override
            protected void runBitchRun() {
                try {
                    receiver.sendSuccess(fileSystem.rename(file, newName));
                } catch (SEException ex) {
                    receiver.sendFail(ex);
                }
            }
        };
        new Thread(runnable).start();
        return runnable;
    }

    /**
     * "/" always maps to currentRoot, so whatever changeRoot last set is what browsing "/" shows.
     */
    protected SEFile getFileInstance(String newpath, SEFile seFile) throws SEException {
        return "/".equals(newpath) ? currentRoot : fileSystem.getFileInstance(newpath, seFile);
    }

    @Override
    public SerialRunnable getRecent() {
        return recent;
    }

    /**
     * The first controller seeds defaultComparator from the preferences for its panel index and
     * gives it to a listing that has no comparator yet.
     */
    public void setController(DisplayController controller) {
        this.controller = controller;

        if (controller != null && defaultComparator == null) {
            defaultComparator = Preferences.getDefaultComparator(controller.getIndex());

            if (currentDirectory != null && currentDirectory.comparator == null)
                currentDirectory.comparator = defaultComparator;
        }
    }

    /**
     * Each state method replaces recent and runs it, synchronized on the Explorer, so a
     * replacement never interleaves with additions from the append, remove, update and input
     * methods.
     */
    protected synchronized void onBrowseStarted() {
        recent = new Displayable.SerialRunnable() {
            @Override
            public void runMain() {
                if (controller != null)
                    controller.showLoadingIndicator();
            }
        };
        recent.run();
    }

    protected synchronized void onRevert() {
        recent = new Displayable.SerialRunnable() {
            @Override
            public void runMain() {
                if (controller != null)
                    controller.revert();
            }
        };
        recent.run();
    }

    protected synchronized void onComplete(DirectoryInfo info) {
        onComplete(info, true);
    }

    /**
     * currentDirectory is replaced even when runNow is false. Browser.browse uses false after a
     * plugin opened the file, keeping the old listing as recent without redrawing.
     */
    protected synchronized void onComplete(final DirectoryInfo info, boolean runNow) {
        this.currentDirectory = info;

        recent = new Displayable.SerialRunnable() {
            @Override
            public void runMain() {
                if (controller != null)
                    controller.showData(info);
            }
        };

        if (runNow)
            recent.run();
    }

    /**
     * The append runs at once and is also added to recent, so replaying recent later rebuilds the
     * list with the appended files. With no recent, the files are dropped with a warning.
     */
    public synchronized void onAppend(final List<SEFile> files) {
        if (recent == null)
            SELog.w("Attempt to append with no recent runnable");
        else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (controller != null)
                        controller.appendData(files);
                }
            };
            runnable.run();

            recent.addRunnable(runnable);
        }
    }

    protected synchronized void onRemove(final List<SEFile> files) {
        if (recent == null)
            SELog.w("Attempt to remove with no recent runnable");
        else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (controller != null)
                        controller.removeData(files);
                }
            };
            runnable.run();

            recent.addRunnable(runnable);
        }
    }

    protected synchronized void onUpdate(final SEFile oldFile, final SEFile newFile) {
        if (recent == null)
            SELog.w("Attempt to update with no recent runnable");
        else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (controller != null)
                        controller.updateData(oldFile, newFile);
                }
            };
            runnable.run();

            recent.addRunnable(runnable);
        }
    }

    /**
     * Retry reruns openRunnable, which requires open() to have run. A refusal closes the explorer,
     * or on local storage browses to the root.
     */
    protected synchronized void onFailWithRetry(final String message) {
        recent = new Displayable.SerialRunnable() {
            @Override
            public void runMain() {
                if (controller != null) {
                    controller.showMessageWithRetry(R.string.error, message, new DisplayController.ResultReceiver() {
                        @Override
                        public void result(boolean success, DisplayController.Input result) {
                            if (success && controller != null) {
                                openRunnable.run();
                            } else {
                                closeOrBrowseUpIfLocal();
                            }
                        }
                    });
                }
            }
        };
        recent.run();
    }

    /**
     * Before the explorer is open, every failure gets a retry dialog. Once open, an OK dialog is
     * shown, after which the view reverts, or it closes or browses up if the explorer is no longer
     * open.
     */
    public synchronized void onFail(final String message) {
        if (!isOpen())
            onFailWithRetry(message);
        else {
            recent = new Displayable.SerialRunnable() {
                @Override
                public void runMain() {
                    if (controller != null) {
                        controller.showMessage(R.string.error, message, android.R.string.ok, new DisplayController.ResultReceiver() {
                            @Override
                            public void result(boolean success, DisplayController.Input result) {
                                if (isOpen())
                                    onRevert();
                                else
                                    closeOrBrowseUpIfLocal();
                            }
                        });
                    }
                }
            };
            recent.run();
        }
    }

    protected synchronized void showInitializationProgress(final int titleResId, final String message, final DisplayController.ResultReceiver receiver) {
        recent = new Displayable.SerialRunnable() {
            @Override
            public void runMain() {
                if (controller != null)
                    controller.showInitializationProgress(titleResId, message, receiver);
            }
        };
        recent.run();
    }

    /**
     * Added to recent rather than replacing it, so the progress screen stays underneath the
     * prompt; recent must be non-null here.
     */
    protected synchronized void requestInput(final String prompt, final boolean persist, final DisplayController.ResultReceiver receiver) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (controller != null)
                    controller.showPasswordInput(prompt, persist, receiver);
            }
        };
        runnable.run();

        recent.addRunnable(runnable);
    }

    /**
     * Ignored until opened. A running Browser is interrupted and the file system told before the
     * new one starts; a null path browses currentRoot.
     */
    public void browse(String path) {
        if (opened) {
            SELog.d(path == null ? currentRoot.getPath() : path);

            if (isBrowsing()) {
                browser.interrupt();
                fileSystem.onIterrupt();
            }

            browser = path == null ? new Browser(this, currentRoot) : new Browser(this, path);
            browser.start();
        }
    }

    public void changeRoot(SEFile root) {
        this.currentRoot = root;
        // The cached listing of "/" is dropped so the new root is listed fresh instead of coming
        // from the cache.
        this.fileSystem.invalidateCache("/");
        browse(this.currentRoot);
    }

    public void browse(SEFile directory) {
        if (opened) {
            // A null directory or "/" maps to currentRoot.
            if (directory == null || "/".equals(directory.getPath())) {
                directory = this.currentRoot;
                SELog.d();
            } else {
                SELog.d(directory);
            }

            if (isBrowsing()) {
                SELog.w("Browse not finished, canceling browse thread");
                browser.interrupt();
                fileSystem.onIterrupt();
            }

            browser = new Browser(this, directory);
            browser.start();
        }
    }

    public void refresh() {
        if (currentDirectory != null) {
            // The cache entry is dropped first because Browser reads the cache before listing.
            fileSystem.invalidateCache(currentDirectory.directory.getPath());
            browse(currentDirectory.directory);
        }
    }

    /**
     * While a browse is running, going up cancels it and returns true. Otherwise it returns false
     * at the file-system root, at a directory with no parent, or at a local storage root when
     * allowBackToRoot is off.
     */
    public boolean upOneLevel() {
        boolean wentUp = false;

        if (isBrowsing()) {
            wentUp = true;
            browser.interrupt();
            fileSystem.onIterrupt();
        }

        else if (currentDirectory != null && currentRoot != null) {
            if (!currentDirectory.directory.getPath().equals(currentRoot.getPath())) {
                String parentPath = currentDirectory.directory.getParentPath();

                if (parentPath == null) {
                    wentUp = false;
                } else if (!allowBackToRoot && isLocalStorageRoot(currentDirectory.directory)) {
                    wentUp = false;
                } else {
                    wentUp = true;

                    if (history.has(parentPath)) {
                        // Example: with /storage/emulated/0/Download shown and root "/", the
                        // parent /storage/emulated/0 is browsed, through the SEFile saved in
                        // history when one exists, otherwise by path.
                        browse(history.get(parentPath).file);
                    } else {
                        browse(parentPath);
                    }
                }
            }
        }

        return wentUp;
    }

    public void setAllowBackToRoot(boolean allow) {
        this.allowBackToRoot = allow;
    }

    private boolean isLocalStorageRoot(SEFile directory) {
        return directory.getLocationType() == SEFile.LocationType.LOCAL
                && directory.isStorageRoot();
    }

    public boolean isBrowsing() {
        return browser != null && browser.isAlive();
    }

    /**
     * Records the shown directory with the given index; upOneLevel later looks parents up in this
     * history.
     */
    public void saveCurrentState(int index) {
        if (currentDirectory != null){
            history.save(currentDirectory.directory, index);
        }
    }

    public DirectoryInfo getCurrentDirectory() {
        return currentDirectory;
    }

    public String getCurrentDirectoryPath() {
        return currentDirectory == null ? null : currentDirectory.directory.getPath();
    }

    /**
     * Follows one link level: a link is replaced by the instance at its linked path, so
     * DirectoryInfo.directory names the target.
     */
    protected SEFile determineCurrentDir(SEFile dir) throws SEException {

        if (dir.isLink())
            dir = getFileInstance(dir.getLinkedPath(), dir);

        return dir;
    }

    public OrderedComparator<SEFile> getComparator() {
        return currentDirectory == null ? defaultComparator : currentDirectory.comparator;
    }

    public BrowseHistory getHistory() {
        return history;
    }

    /**
     * The hidden-file filter is created once and reused; the contains check keeps it from being
     * added twice.
     */
    public void setShowingHiddenFilesEnabled(boolean show) {
        if (show) {
            filterWrapper.removeFilter(hiddenFileFilter);
        }
        else {
            if (hiddenFileFilter == null)
                hiddenFileFilter = new HiddenFileFilter();

            if (!filterWrapper.contains(hiddenFileFilter))
                filterWrapper.addFilter(hiddenFileFilter);
        }
    }

    /**
     * The old filter is removed first, so an empty blacklist leaves no filter behind. A shown
     * listing is reset and refreshed so the change takes effect.
     */
    void refreshBlacklistFilter() {
        filterWrapper.removeFilter(blacklistFilter);

        List<DirectoryMetadata> list = BlackList.getEntries();
        if (list.size() > 0){
            blacklistFilter = new HiddenListFilter(list);
            filterWrapper.addFilter(blacklistFilter);
        }

        if (currentDirectory != null && this.controller != null) {
            controller.resetView();
            refresh();
        }
    }

    public FileFilter getFileFilter() {
        return filterWrapper;
    }

    public void addFileFilter(FileFilter filter) {
        filterWrapper.addFilter(filter);
    }

    /**
     * A file-aggregator plugin supplies the list type, but a metadata row overrides it, even with
     * a null value, and also supplies the saved sort.
     */
    protected DirectoryInfo prepareForDisplay(SEFile directory, List<SEFile> entries) throws InterruptedException, SEException {
        ListType listType = null;
        OrderedComparator<SEFile> sort = null;
        boolean hasMetadata = false;

        if (plugin instanceof FileAggregatorPlugin) {
            listType = ((FileAggregatorPlugin) plugin).getListType();
        }

        DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
        DirectoryMetadata metadata = table.selectOne(new DirectoryMetadata()
                .setFileId(directory.getIdentity())
                .setFileSystemId(descriptor.getId()));

        if (metadata != null) {
            hasMetadata = true;
            sort = metadata.getSort();
            listType = metadata.getListType();
        }

        if (sort == null)
            sort = defaultComparator;

        Quota quota = fileSystem.getQuota(directory.getPath());

        // Number-aware name ordering applies only while headers are off; the flag is set on the
        // comparator object itself, which can be the shared defaultComparator.
        if (sort instanceof FileNameComparator)
            ((FileNameComparator) sort).setNumberAware(!Preferences.areHeadersEnabled());

        // Sorts the caller's list in place. ContentRefresh depends on this.
        // An explorer opened before the panel inserts it has no default yet: names order it meanwhile.
        MergeSort.sort(entries, sort != null ? sort : new FileNameComparator<SEFile>());

        // determineCurrentDir may throw for an unresolvable link, and that failure ends the browse
        // through the Browser's catch blocks.
        DirectoryInfo info = new DirectoryInfo(determineCurrentDir(directory), entries, quota, sort);

        // A storage device is looked up only for local directories; other location types leave it
        // null.
        if (directory.getLocationType() == SEFile.LocationType.LOCAL)
            info.storageDevice = StorageManager.getInstance().getStorageDeviceForPath(directory.getPath());

        info.listType = listType;
        info.hasMetadata = hasMetadata;

        return info;
    }

    /**
     * Stores the shown directory's list type and sort keyed by its identity, its parent id and the
     * file-system id; the result is true when insert returns a positive count.
     */
    public boolean saveCurrentDirectoryMetadata() {
        boolean result = false;

        final DirectoryInfo info = currentDirectory;
        if (info != null) {
            DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance()
                    .getTable("dirinfo");

            DirectoryMetadata metadata = new DirectoryMetadata()
                    .setListType(info.listType)
                    .setSort(info.comparator)
                    .setFileId(info.getId())
                    .setParentId(info.directory.getParentId());

            metadata.setFileSystemId(descriptor.getId());

            result = table.insert(metadata, false) > 0;
        }

        return result;
    }

    public boolean deleteCurrentDirectoryMetadata() {
        boolean result = false;

        final DirectoryInfo info = currentDirectory;
        if (info != null) {
            DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance()
                    .getTable("dirinfo");

            DirectoryMetadata metadata = table.selectOne(new DirectoryMetadata()
                    .setFileId(info.directory.getIdentity())
                    .setFileSystemId(descriptor.getId()));

            // A row that marks the directory hidden is kept with sort and list type cleared, so
            // the blacklist entry survives; any other row is deleted.
            if (metadata != null) {
                if (metadata.isHidden()) {
                    metadata.setSort(null).setListType(null);
                    result = table.update(metadata, false);
                } else
                    result = table.delete(metadata, false) > 0;
            }
        }

        return result;
    }

    /**
     * Each plugin option becomes an item in plugin_group, with its id cast to int and its
     * light-variant icon.
     */
    public void onCreateMenu(Menu menu) {
        if (plugin != null) {
            List<MenuInterface> pluginOptions = plugin.getOptions();
            final Variant variant = Variant.LIGHT;

            if (pluginOptions != null) {
                for (MenuInterface mi : pluginOptions) {
                    menu.add(R.id.plugin_group, (int) mi.getId(), Menu.NONE, mi.getLabel())
                            .setIcon(mi.getIcon(variant));
                }
            }
        }
    }

    /**
     * With no selection, Close is offered only for non-local file systems and Create shortcut only
     * at "/" of a virtual one. Properties and Select all need a shown listing.
     */
    public void onPrepareMenu(Menu menu, SelectionData<SEFile> selectionData) {
        if (selectionData.size() == 0) {
            menu.findItem(R.id.action_close).setVisible(!isLocal());
            menu.findItem(R.id.action_create_shortcut).setVisible(fileSystem.getLocationType()
                    == SEFile.LocationType.VIRTUAL && "/".equals(getCurrentDirectoryPath()));
        } else
            prepareContextMenu(menu, selectionData);

        menu.findItem(R.id.action_properties).setVisible(currentDirectory != null);
        menu.findItem(R.id.action_select_all).setVisible(currentDirectory != null);
    }

    /**
     * Open with needs exactly one plain file; Add to bookmarks needs a selection without plain
     * files on a non-virtual, non-secure file system; Rename follows feature 6 of the file system.
     */
    protected void prepareContextMenu(Menu menu, SelectionData<SEFile> selectionData) {
        int selectionSize = selectionData.size();

        menu.findItem(R.id.action_open_with).setVisible(selectionSize == 1 && selectionData.fileCount == 1);

        menu.findItem(R.id.action_create_shortcut).setVisible(selectionSize == 1
                && fileSystem.getLocationType() == SEFile.LocationType.LOCAL
                && !fileSystem.isSecure());

        // Creating a symlink needs one selected RootFile and available root access.
        menu.findItem(R.id.action_create_symlink).setVisible(selectionSize == 1
                && selectionData.first() instanceof RootFile && Console.rootAccessAvailable());


        menu.findItem(R.id.action_add_to_bookmarks).setVisible(selectionData.fileCount == 0
                && (fileSystem.getLocationType() != SEFile.LocationType.VIRTUAL)
                && !fileSystem.isSecure());

        menu.findItem(R.id.action_rename).setVisible(fileSystem.isFeatureSupported(6));
    }

    /**
     * Plugin-group items go to the plugin, which needs a non-null controller for its context. Hide
     * and Add to bookmarks start background tasks on a snapshot of the selection; any other item
     * returns false for the caller to handle.
     */
    public boolean onMenuItemSelected(MenuItem item, SelectionData<SEFile> selectionData) {
        boolean retval;

        if (plugin != null && item.getGroupId() == R.id.plugin_group) {
            SEApp.sendMenuOptionEvent(plugin.getClass().getName());
            retval = plugin.onOptionSelected(controller.getContext(), item, fileSystem);
        } else {
            retval = true;

            switch (item.getItemId()) {
                case R.id.action_hide: {
                    SEApp.sendMenuOptionEvent("Hide");
                    new BlacklistTask(selectionData.snapshot()).execute(descriptor.getId());
                    break;
                }
                case R.id.action_add_to_bookmarks: {
                    SEApp.sendMenuOptionEvent("Add to bookmarks");
                    new BookmarkInsertTask(selectionData.snapshot(), descriptor).execute();
                    break;
                }
                default:
                    retval = false;
                    break;
            }
        }

        return retval;
    }

    /**
     * Registered in onAttach and unregistered in onDetach.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("folders_first")) {
                // sFoldersFirst is static and shared by all explorers; the entries are then
                // re-sorted on a new thread without listing again.
                OrderedComparator.sFoldersFirst = sharedPreferences.getBoolean(key, true);
                new Thread(new ContentRefresh(Explorer.this)).start();
            }

            else if (key.equals("show_folder_size")) {
                refresh();
            }

            else if (key.equals("show_hidden_files")) {
                // The filter is updated before the refresh, so the new listing already hides or
                // shows hidden files.
                setShowingHiddenFilesEnabled(Preferences.showHiddenFiles());
                refresh();
            }
        }
    };

    /**
     * The file system calls this after onAttach registers the explorer; events go to the
     * Observer's batching queues.
     */
    @Override
    public void onFileEvent(FileSystemEvent event) {
        this.fileObserver.onFileEvent(event);
    }
}
