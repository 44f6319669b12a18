/*
 * Keeps the Android media store in step with local file changes, using two short-lived worker
 * threads held by a lazily created singleton. scan queues local files on a ScannerThread, which
 * hands them to a MediaScannerConnection and walks directories flagged with the scanContent extra.
 * remove queues files on a RemovalThread; after a quiet second it deletes, from the audio, video,
 * image and files tables, the rows of entries no longer on disk. Each thread ends itself once
 * idle, deciding so while holding the MediaScanner lock. The enqueue methods hold that same lock
 * while replacing a stopped thread, so an item never lands in a thread that has already decided to
 * stop.
 */
package com.velvatra.superexplorer2.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import java.util.ArrayList;
import android.media.MediaScannerConnection;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.util.MimeTypes;
import java.util.concurrent.LinkedBlockingQueue;
public class MediaScanner {
    
    private static MediaScanner instance;
    
    public static synchronized MediaScanner getInstance() {
        if(instance == null) {
            instance = new MediaScanner();
        }
        return instance;
    }
    
    private MediaScanner.ScannerThread scanThread;
    private MediaScanner.RemovalThread removalThread;
    
    private MediaScanner() { }
    
    /**
     * The lock on this pairs with the idle check in RemovalThread.run. The file therefore goes
     * either to a thread that will still process it or to a newly created one.
     */
    public void remove(SEFile file) {
        if(file != null) {
            synchronized (this) {
                ensureRemovalThread();
                removalThread.add(file);
            }
        }
    }
    
    /**
     * Removes the entries of a no longer existing folder and of its content
     * from the audio, video and image tables of the media store.
     * @param file folder to remove
     */
    public void hideFromMediaStore(SEFile file) {
        // Runs synchronously on the caller's thread and leaves the files table alone. A folder
        // that still exists is left untouched by removeFolders.
        if(file != null) {
            removeFolders(Arrays.asList(file), true);
        }
    }
    
    public void scan(SEFile file, boolean scanContent) {
        if(file.isDirectory() && scanContent) {
            // ScannerThread checks this extra to walk the whole tree instead of scanning the
            // single path.
            file.putExtra("scanContent", "y");
        }
        scan(file);
    }
    
    public void scan(SEFile file) {
        // Only local files are queued; other location types are dropped without notice.
        if(file.getLocationType() == SEFile.LocationType.LOCAL) {
            if(file.isDirectory()) {
                // Directories get the dummy insert and delete first, on the caller's thread,
                // before being queued.
                mkdirWorkaround(file);
            }
            synchronized (this) {
                ensureScanThread();
                scanThread.add(file);
            }
        }
    }
    
    /**
     * Workaround: inserts a dummy image entry inside the directory into
     * the media store and deletes it again right away.
     * @param file directory to scan
     */
    private void mkdirWorkaround(SEFile file) {
        File dummyFile = new File(file.getPath(), "a.jpg");
        // An a.jpg that already exists is not ours, so nothing is inserted and the finally block
        // never deletes it.
        if(dummyFile.exists()) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, dummyFile.getAbsolutePath());
            ContentResolver cr = SEApp.get().getContentResolver();
            Uri inserted = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            cr.delete(inserted, null, null);
        } catch (Exception e) {
            SELog.w(e);
        } finally {
            // the insert may have made the file on disk; it did not exist before (checked above)
            dummyFile.delete();
        }
    }
    
    private void ensureScanThread() {
        // Uses the running flag rather than Thread.isAlive because a ScannerThread only starts
        // once its connection is up. Until then it counts as alive and keeps collecting files
        // instead of being replaced.
        if(scanThread == null || !scanThread.alive()) {
            scanThread = new MediaScanner.ScannerThread(this);
        }
    }
    
    private void ensureRemovalThread() {
        // finished is set before the thread leaves run, so a thread that has decided to stop is
        // replaced even while it is still technically alive.
        if(removalThread == null || !removalThread.isAlive() || removalThread.finished) {
            removalThread = new MediaScanner.RemovalThread(this);
        }
    }
    
    /**
     * This method is package protected, not private nor public as
     * removal thread needs access to it. Don't call this method 
     * unless you really know what you're doing.
     * 
     * Files that no longer exist are removed in batches of 50.
     * @param files files to remove
     * @param skipFilesTable  if files table should be skipped
     */
    void removeImpl(List<SEFile> files, boolean skipFilesTable) {
        try {
            SELog.d("Removing files from the database. File count: ", files.size());
            // With 120 files the batches cover indexes 0-49, 50-99 and 100-119. Each missing file
            // loses its thumbnails and adds DATA='path' to an OR clause, with single quotes
            // doubled for SQL. Files that still exist are skipped, and a batch with none missing
            // issues no delete. An exception stops all remaining batches.
            for(int i = 0, j = files.size(), step = 50; i < j; i += step) {
                StringBuilder sb = new StringBuilder();
                for(int k = i, l = k + step; k < j && k < l; k++) {
                    SEFile file = files.get(k);
                    if(!file.exists()) {
                        ThumbnailManager.deleteThumbnails(file);
                        if(sb.length() > 0) {
                            sb.append(" OR ");
                        }
                        sb.append(MediaStore.MediaColumns.DATA)
                        .append("='").append(file.getPath().replace("'", "''")).append("'");
                    }
                }
                if(sb.length() > 0) {
                    remove(sb.toString(), skipFilesTable);
                }
            }
        } catch (Exception e) {
            SELog.w(e);
        }
    }
    
    /**
     * This method is package protected, not private nor public as
     * removal thread needs access to it. Don't call this method 
     * unless you really know what you're doing.
     * 
    * @param folders folders to remove
    * @param skipFilesTable  if files table should be skipped
     */
    void removeFolders(List<SEFile> folders, boolean skipFilesTable) {
        SELog.d("Removing folders from the database. Folder count: ", folders.size());
        for(SEFile file : folders) {
            // Folders that still exist are skipped; a failure on one folder is logged and the
            // others still run.
            if(!file.exists()) {
                try {
                    // Deletes every row below the folder. Quotes are doubled, and backslash, % and
                    // _ are escaped so they match literally, e.g. /sdcard/my_dir gives DATA LIKE
                    // '/sdcard/my\_dir/%' ESCAPE '\'. The trailing slash keeps a sibling such as
                    // /sdcard/my_dir2 from matching.
                    remove(String.format("%s LIKE '%s/%%' ESCAPE '\\'", 
                            MediaStore.MediaColumns.DATA, 
                            file.getPath().replace("'", "''").replace("\\", "\\\\")
                            .replace("%", "\\%").replace("_", "\\_")), skipFilesTable);
                    // The LIKE pattern ends in a slash, so the folder's own row needs this
                    // exact-match delete.
                    remove(String.format("%s='%s'", 
                            MediaStore.MediaColumns.DATA, 
                            file.getPath().replace("'", "''")), skipFilesTable);
                } catch (Exception e) {
                    SELog.w(e);
                }
            }
        }
    }
    
    /**
     * Deletes the rows matching the where clause from the audio, video and
     * image tables and, unless skipped, from the files table.
     * 
    * @param where where string
    * @param skipFilesTable  if files table should be skipped
    * @return number of the affected rows
     */
    private static int remove(String where, boolean skipFilesTable) throws Exception {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = SEApp.get().getContentResolver();
        int result = cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
        result += cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);
        result += cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
        // The files table is cleared too unless skipFilesTable is set, as hideFromMediaStore sets
        // it.
        if(!skipFilesTable) result += cr.delete(filesUri, where, null);
        
        if(result == 0) {
            SELog.w("Unable to delete files from media store. Where clause: ", where);
        }
        return result;
    }

    static class RemovalThread extends Thread {

        final MediaScanner scanner;
        private final int maxBatchSize;
        private final List<SEFile> files;
        private final List<SEFile> folders;
        /**
         * Set by add and cleared before each sleep, so run can tell whether anything arrived
         * during the last second.
         */
        private volatile boolean recentlyAdded;
        /**
         * Set under the MediaScanner lock once both lists are found empty; ensureRemovalThread
         * then creates a replacement.
         */
        volatile boolean finished;

        public RemovalThread(MediaScanner scanner) {
            super();
            this.scanner = scanner;
            this.maxBatchSize = 1000;
            this.files = new ArrayList<SEFile>();
            this.folders = new ArrayList<SEFile>();
            // The thread starts itself, so callers never call start.
            start();
        }

        public void add(SEFile file) {
            // Set before taking the list lock, so an add that blocks while removeFromDatabase
            // holds the lock still delays the next batch.
            recentlyAdded = true;
            synchronized (files) {
                if(file.isDirectory()) {
                    folders.add(file);
                } else {
                    files.add(file);
                }
            }
        }

        @Override
        public void run() {
            try {
                while(true) {
                    recentlyAdded = false;
                    // With adds every half second, recentlyAdded is true after every sleep, and
                    // nothing is removed until a full second passes without an add.
                    sleep(1000);
                    synchronized (scanner) {
                        synchronized (files) {
                            // Checked under the MediaScanner lock so remove cannot add to this
                            // thread between this check and finished being set.
                            if(files.size() == 0 && folders.size() == 0) {
                                finished = true;
                                break;
                            }
                        }
                    }
                    // removal waits until no file was added during the last second
                    if(!recentlyAdded) {
                        removeFromDatabase();
                    }
                }
            } catch(InterruptedException e) {
            }
        }

        void removeFromDatabase() {
            // Holds the list lock for all the database work, so add waits until both lists are
            // processed and cleared. Nothing added mid-run can be cleared unprocessed.
            synchronized (files) {
                scanner.removeImpl(files, false);
                files.clear();
                scanner.removeFolders(folders, false);
                folders.clear();
            }
        }
    }

    static class ScannerThread extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {

            final MediaScanner scanner;
            private final int waitTimeout;
            private final LinkedBlockingQueue<SEFile> queue;
            private MimeTypes mimeTypes;
            private MediaScannerConnection connection;
            /**
             * True from construction, before the thread is started, until the idle exit or
             * cleanup; alive reports this flag.
             */
            boolean running;

            public ScannerThread(MediaScanner scanner) {
                super();
                this.scanner = scanner;

                this.waitTimeout = 20000;
                this.queue = new LinkedBlockingQueue<SEFile>();
                this.mimeTypes = MimeTypes.getInstance();
                // The thread is not started here. onMediaScannerConnected starts it, so run only
                // calls scanFile on a connected scanner.
                this.connection = new MediaScannerConnection(SEApp.get(), this);
                this.connection.connect();
                this.running = true;
            }

            public void add(SEFile file) {
                synchronized (queue) {
                    queue.add(file);
                    // Wakes run if it is waiting on the queue.
                    queue.notify();
                }
            }

            @Override
            public void run() {
                try {
                    while(true) {
                        if(queue.isEmpty()) {
                            synchronized (queue) {
                                // Waits at most 20 seconds, the same value held in waitTimeout.
                                queue.wait(20000L);
                            }
                        }
                        //either timed out or notified
                        //stop if nothing arrived within the timeout
                        synchronized (scanner) {
                            // scan holds the same lock while adding, so a file queued after this
                            // point goes to a new thread, since alive already returns false.
                            if(queue.isEmpty()) {
                                running = false;
                                break;
                            }
                        }

                        SEFile file;
                        synchronized (queue) {
                            file = queue.poll();
                        }
                        if(file != null) {
                            // A directory flagged by scan(file, true) is walked recursively;
                            // anything else is scanned with the MIME type looked up for it.
                            if(file.getExtra("scanContent", null) != null) {
                                try {
                                    scanDirectoryContent(file);
                                } catch (Exception e) {
                                    SELog.w(e);
                                }
                            } else {
                                connection.scanFile(file.getPath(), mimeTypes.getType(file));
                            }
                        }
                        if(isInterrupted()) break;
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                }
                // Reached on idle exit, on interrupt, or on any exception thrown outside the
                // directory walk. It disconnects the scanner and marks the thread as not alive.
                cleanup();
            }

            void scanDirectoryContent(SEFile root) throws SEException {
                // The directory itself is scanned with no MIME type, then each child, descending
                // depth-first through the public LocalFileSystem.
                connection.scanFile(root.getPath(), null);
                for(SEFile file : LocalFileSystem.publicInstance().list(root)) {
                    if(file.isDirectory()) {
                        scanDirectoryContent(file);
                    } else {
                        connection.scanFile(file.getPath(), mimeTypes.getType(file));
                    }
                }
            }

            @Override
            public void onMediaScannerConnected() {
                // Starts the thread only on the first connection, because calling start on a
                // started thread throws IllegalThreadStateException.
                if(getState().equals(State.NEW)) {
                    start();
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                SELog.i("File scanned: ", path, "; uri: ", uri);
            }

            private void cleanup() {
                connection.disconnect();
                running = false;
            }

            public boolean alive() {
                return running;
            }
        }
}
