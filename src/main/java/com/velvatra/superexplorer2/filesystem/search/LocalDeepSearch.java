/*
 * Chooses where a deep search over the local filesystem starts. A directory other than "/" becomes
 * the only search root. Null or "/" instead excludes system and storage mount paths, takes the
 * parent DeepSearch roots under the first filesystem root, drops those canSearch rejects and moves
 * /system to the front. It then appends each non-variant storage device reachable from "/" as a
 * root of its own.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class LocalDeepSearch extends DeepSearch {
    public LocalDeepSearch(FileSystem fileSystem, Listener listener, Criteria criteria) {
        super(fileSystem, listener, criteria);
    }

    @Override
    protected List<SEFile> getSearchRoots(SEFile dir, Pattern includePatterns) throws SEException {
        // Treating "/" like null sends both cases into the whole-device branch below.
        if((dir != null && dir.getPath().equals("/"))) dir = null;

        List<SEFile> trees;
        if(dir == null) {
            //blacklist
            exclude("/dev", "/proc", "/sys", "/mnt/media_rw", "/mnt/runtime", "/storage");

            trees = super.getSearchRoots(mFileSystem.getRoots().get(0), includePatterns);
            int i = 0;
            for(Iterator<SEFile> it = trees.iterator(); it.hasNext();) {
                SEFile tree = it.next();
                if(!canSearch(tree)) {
                    it.remove();
                    continue;
                } else if(tree.getPath().equals("/system")) {
                    // Swaps /system with the entry at index 0. Because i counts only kept entries,
                    // it matches the current index after earlier removals.
                    trees.set(i, trees.get(0));
                    trees.set(0, tree);
                }
                ++i;
            }

            //add individual storage devices to search results
            for(LocalStorage storage : StorageManager.getInstance().getDevicesAccessibleFromPath("/")) {
                if(!(storage instanceof LocalStorage.StorageVariant)) {
                    // Variants are not added as roots, but every storage path, variant or not, is
                    // still passed to exclude.
                    trees.add(new LocalFile(storage.getPath()));
                }
                exclude(storage.getPath());
            }
        } else {
            trees = new ArrayList<>();
            trees.add(dir);
        }
        return trees;
    }
}
