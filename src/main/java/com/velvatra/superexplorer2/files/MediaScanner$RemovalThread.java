package com.velvatra.superexplorer2.files;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.ArrayList;
import java.util.List;

class MediaScanner$RemovalThread extends Thread {
    
    final MediaScanner scanner;
    private final int maxBatchSize;
    private final List<SEFile> files;
    private final List<SEFile> folders;
    private volatile boolean recentlyAdded;
    
    public MediaScanner$RemovalThread(MediaScanner scanner) {
        super();
        this.scanner = scanner;
        this.maxBatchSize = 1000;
        this.files = new ArrayList<SEFile>();
        this.folders = new ArrayList<SEFile>();
        start();
    }

    public void add(SEFile file) {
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
                sleep(1000);
                synchronized (files) {
                    if(files.size() == 0 && folders.size() == 0) {
                        break;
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
        synchronized (files) {
            scanner.removeImpl(files, false);
            files.clear();
            scanner.removeFolders(folders, false);
            folders.clear();
        }
    }
}
