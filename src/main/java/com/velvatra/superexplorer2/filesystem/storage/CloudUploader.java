/*
 * Screen that receives files shared from other apps and uploads them to a remote storage. The user
 * picks a storage from the inherited list, and onItemReturned opens a directory picker on it. Once
 * a directory is chosen, handle reads the share intent and turns each stream Uri into a file. It
 * then starts a background paste from a new LocalFileSystem into that directory, after which the
 * activity finishes.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.files.DirPicker;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudUploader extends RemoteStorageManager {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onItemReturned(RemoteStorage storage) {
        // The picker is built from the chosen storage's descriptor, and the picker's own file
        // system is what handle receives as the destination.
        final DirPicker picker = DirPicker.create(storage.getDescriptor(), null);
        picker.setCallback(new AsyncReturn<SEFile>() {
            @Override
            public void onReturn(SEFile dir) {
                handle(picker.getFileSystem(), dir);
                // finish runs after handle whether the upload started or an error toast was shown.
                finish();
            }
        });
        picker.show(getFragmentManager(), "picker");
    }

    void handle(FileSystem destFS, SEFile destDir) {
        String action = getIntent().getAction();
        try {
            // ACTION_SEND carries a single Uri in EXTRA_STREAM and ACTION_SEND_MULTIPLE carries a
            // list; the intent's MIME type is passed along for every Uri.
            if(Intent.ACTION_SEND.equals(action)) {
                Uri data = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if(data != null) {
                    OperationHelper.paste(Arrays.asList(new SEFile[]{Utils.getFileFromUri(data, getIntent().getType())}),
                                          new LocalFileSystem(), destFS, destDir, true).pushToBackground();
                    SEApp.toast(ResUtils.getString(R.string.starting_upload_to_x, destFS.getName()));
                    // Returning here skips the unknown-error toast below, which is reached for any
                    // other action or when the stream extra is missing.
                    return;
                }
            } else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> data = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(data != null) {
                    List<SEFile> files = new ArrayList<>();
                    for(Uri d : data) {
                        files.add(Utils.getFileFromUri(d, getIntent().getType()));
                    }
                    OperationHelper.paste(files, new LocalFileSystem(), destFS, destDir, true).pushToBackground();
                    SEApp.toast(ResUtils.getString(R.string.starting_upload_to_x, destFS.getName()));
                    return;
                }
            }
            SEApp.toast(getString(R.string.unknown_error));
        } catch(SEException e) {
            SELog.w(e);
            SEApp.toast(e.getMessage());
        }
    }
}
