/*
 * Keeps a path tree in memory: mMap maps each known directory path to the list of its children,
 * starting with an empty root "/". add walks a file's path, creating listings and directory
 * entries for missing ancestors through the onCreateDirectory hook, then puts the file into its
 * parent's list. find and remove work through the parent's list, and get returns copies.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class FileMap {
    private static Pattern mSplitPattern = Pattern.compile("/");
    /**
     * Keys are absolute directory paths without a trailing slash, except the root "/".
     */
    protected ConcurrentHashMap<String, List<SEFile>> mMap;

    public FileMap() {
        mMap = new ConcurrentHashMap<>();
        mMap.put("/", new ArrayList<SEFile>());
    }

    /**
     * Example: adding a/b/c.txt creates /a in the root list and /a/b in the /a list, rewrites the
     * file's path to /a/b/c.txt and adds it to the /a/b list. The path must not be empty.
     */
    public void add(SEFile file) throws SEException {
        String currentPath = file.getPath();
        if(currentPath.equals("/")) return;

        // A relative path is made absolute here, and only in that case is the file's own path
        // rewritten below.
        boolean startPath = currentPath.charAt(0) == '/';
        if(startPath) {
            currentPath = currentPath.substring(1);
        }

        String[] parts = mSplitPattern.split(currentPath);
        StringBuilder pathBuilder = new StringBuilder("/");
        String lastParentPath ="/";
        String fileName = parts[parts.length - 1];

        for(int i = 0; i < parts.length - 1; i++) { //all directories except last
            pathBuilder.append(parts[i]);
            String currentDirectory = pathBuilder.toString();

            // The parent listing is expected to exist, since the root comes from the constructor
            // and each earlier step puts its own directory.
            if(!mMap.containsKey(currentDirectory)) {
                List<SEFile> parent = mMap.get(lastParentPath);
                // Checked so that a directory already listed in its parent, but lacking its own
                // listing, is not listed twice.
                if(!contains(parent, currentDirectory)) {
                    parent.add(onCreateDirectory(currentDirectory));
                }
                mMap.put(currentDirectory, new ArrayList<SEFile>());
            }

            pathBuilder.append("/");
            lastParentPath = currentDirectory;
        }
        pathBuilder.append(fileName);

        String finalPath = pathBuilder.toString();
        if(!startPath) {
            file.setPath(finalPath);
        }
        List<SEFile> parent = mMap.get(lastParentPath);

        // A directory already listed in its parent, for example one made earlier as an ancestor,
        // keeps that entry and only takes the new file's identity, so it is not listed twice.
        if(file.isDirectory()) {
            SEFile directoryFile = find(finalPath, parent);

            if (mMap.containsKey(finalPath)) { //directory exists
                if (directoryFile != null) {
                    directoryFile.setId(file.getIdentity());
                }
            } else {
                mMap.put(finalPath, new ArrayList<SEFile>());
            }
            
            if (directoryFile == null) {
                parent.add(file);
            }
        } else {
            // Plain files are appended without a duplicate check, so adding the same path twice
            // lists it twice.
            parent.add(file);
        }
    }

    /**
     * Linear search of one listing by exact path; returns null when nothing matches.
     */
    static SEFile find(String currentDirectory, List<SEFile> parent) {
        SEFile directoryFile = null;
        for(SEFile file : parent) {
            if(file.getPath().equals(currentDirectory)) {
                directoryFile = file;
                break;
            }
        }
        return directoryFile;
    }

    static boolean contains(List<SEFile> parent, String currentDirectory) {
        for(SEFile file : parent) {
            if(currentDirectory.equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    protected abstract SEFile onCreateDirectory(String path) throws SEException;

    /**
     * Removes the entry from its parent's list by equality and drops the file's own listing;
     * listings of deeper descendants stay in mMap.
     */
    public void remove(SEFile file) {
        String parentPath = file.getParentPath();
        if(mMap.containsKey(parentPath)) {
            mMap.get(parentPath).remove(file);
        }
        mMap.remove(file.getPath());
    }

    /**
     * Returns a copy, so callers cannot change the stored list; null means the path has no
     * listing.
     */
    public List<SEFile> get(String path) {
        if (mMap.containsKey(path)) {
            return new ArrayList<>(mMap.get(path));
        }
        return null;
    }

    public boolean has(String path) {
        return mMap.containsKey(path);
    }

    /**
     * Searches only the parent's listing, so a path is found only if its parent was listed;
     * returns null when Utils.getParentPath gives null.
     */
    public SEFile find(String location) {
        String parentPath = Utils.getParentPath(location);
        if (parentPath == null) {
            return null;
        }
        List<SEFile> parent = mMap.get(parentPath);
        if(parent != null) {
            for (SEFile file : parent) {
                if (location.equals(file.getPath())) {
                    return file;
                }
            }
        }

        return null;
    }
}
