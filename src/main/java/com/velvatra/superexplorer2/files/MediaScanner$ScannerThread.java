package com.velvatra.superexplorer2.files;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.SELog;

import java.util.concurrent.LinkedBlockingQueue;

class MediaScanner$ScannerThread extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {
        
        final MediaScanner scanner;
        private final int waitTimeout;
        private final LinkedBlockingQueue<SEFile> queue;
        private MimeTypes mimeTypes;
        private MediaScannerConnection connection;
        boolean running;
        
        public MediaScanner$ScannerThread(MediaScanner scanner) {
            super();
            this.scanner = scanner;
            
            this.waitTimeout = 20000;
            this.queue = new LinkedBlockingQueue<SEFile>();
            this.mimeTypes = MimeTypes.getInstance();
            this.connection = new MediaScannerConnection(SEApp.get(), this);
            this.connection.connect();
            this.running = true;
        }
        
        public void add(SEFile file) {
            synchronized (queue) {
                queue.add(file);
                queue.notify();
            }
        }
        
        @Override
        public void run() {
            try {
                while(true) {
                    if(queue.isEmpty()) {
                        synchronized (queue) {
                            queue.wait(20000L);
                        }
                    }
                    //either timed out or notified
                    //stop if nothing arrived within the timeout
                    if(queue.isEmpty()) break;
                    
                    SEFile file;
                    synchronized (queue) {
                        file = queue.poll();
                    }
                    if(file != null) {
                        if(file.getExtra("scanContent", null) != null) {
                            scanDirectoryContent(file);
                        } else {
                            connection.scanFile(file.getPath(), mimeTypes.getType(file));
                        }
                    }
                    if(isInterrupted()) break;
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
            }
            cleanup();
        }
        
        void scanDirectoryContent(SEFile root) throws SEException {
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
