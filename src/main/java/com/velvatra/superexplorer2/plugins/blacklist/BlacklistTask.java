/*
 * Toggles the hidden flag of directory metadata rows for a set of files on a background thread,
 * then shows a toast with the outcome. The constructor stores the files, and execute must receive
 * the file-system id as its first argument, read here as params[0]. Each file's row is looked up
 * by file id and file-system id. Existing rows are flipped and updated one by one, while files
 * without a row are gathered and inserted together as hidden. The boolean result is the AND of
 * every update and insert result, so a single failure makes the whole task report failure.
 */
package com.velvatra.superexplorer2.plugins.blacklist;

import android.os.AsyncTask;
import android.widget.Toast;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Runs DirectoryMetadata update/add tasks asynchronously</p>
 */
public class BlacklistTask extends AsyncTask<Long, Void, Boolean> {

    Collection<SEFile> mFiles;

    public BlacklistTask(Collection<SEFile> files) {
        mFiles = files;
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        boolean success = true;
        DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
        List<DirectoryMetadata> metadataToInsert = new ArrayList<>(mFiles.size());
        DirectoryMetadata query = new DirectoryMetadata();

        long fsId = params[0];

        //try to just update the metadata if it exists
        for (SEFile file : mFiles) {
            query.setFileId(file.getIdentity())
                    .setFileSystemId(fsId);
            DirectoryMetadata metadata = table.selectOne(query);
            // A file with no row is inserted as hidden, so the first run hides it. For example, a
            // second run on the same file finds hidden=true and flips it to false, unhiding it.
            if (metadata == null) {
                //if there isn't an entry already we will insert a new one
                metadataToInsert.add(new DirectoryMetadata()
                        .setFileId(file.getIdentity())
                        .setParentId(file.getParentId())
                        .setFileSystemId(fsId)
                        .setHidden(true));
            } else {
                //if there is an entry, just toggle the 'hidden' flag
                metadata.setHidden(!metadata.isHidden());
                success &= table.update(metadata, false);
            }
        }

        if (metadataToInsert.size() > 0) {
            success &= table.insert(metadataToInsert);
        } else {
            // nothing inserted, so notify about the updates explicitly
            Table.notifyContentChanged("dirinfo");
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        final SEApp app = SEApp.get();
        if (aBoolean) {
            Toast.makeText(app, "Directory hidden succesfully", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(app, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }
}
