/*
 * SolidExplorer variant that answers a pick request by returning files instead of opening them.
 * Tapping a file returns it at once if it is local, or first downloads a temporary copy if it is
 * remote. The select action returns the whole selection as ClipData URIs when the caller allows
 * multiple results, and otherwise only the first item. Directory taps and other menu items go to
 * SolidExplorer.
 */
package com.velvatra.superexplorer2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;

import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemCache;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.panel.Panel;

import java.util.Iterator;

public class SolidExplorerPicker extends SolidExplorer {
	@Override
	public boolean onFileClick(Panel panel, SEFile f) {

        boolean  handled = true;
        if(f.isFile()) {
            FileSystem fs = panel.getExplorer().getFileSystem();
            SEFile  realFile;
            // Virtual entries are unwrapped so the local check and the returned intent both use
            // the backing file.
            if(f instanceof VirtualFile) {
                realFile = ((VirtualFile)f).getRealFile();
            }
            else
            {
                realFile = f;
            }
            if(realFile.isLocal()) {
                // -1 is RESULT_OK.
                this.setResult(-1, this.getFileReturnIntent(fs, realFile));
                this.finish();
            } else {
                // Download a temporary copy and return it when done
                final TempManager tempManager = TempManager.getInstance();
                // The temp location is taken before the download starts, and the callback returns
                // it paired with the temp file system rather than the panel's.
                final LocalFile tempFile = tempManager.getTempFile(realFile);
                tempManager.downloadAndOpen(this, realFile, fs, new Runnable() {
                    @Override
                    public void run() {
                        setResult(-1, getFileReturnIntent(
                                tempManager.getTempFileSystem(), tempFile));
                        finish();
                    }
                }, null);
            }
        }
        else {
            handled = super.onFileClick(panel, f);
        }
        return handled;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
		switch(item.getItemId()) {
			case R.id.action_select:
				pickMultipleFiles();
                handled = true;
				break;
            default:
                handled = super.onMenuItemClick(item);
		}

        return handled;
	}

	void pickMultipleFiles() {
		SEApp.sendMenuOptionEvent("Pick multiple");

		FileSystem fs = panel().getExplorer().getFileSystem();
		LocationType type = fs.getLocationType();
		// Only local and virtual locations are accepted; others get an alert and the picker stays
		// open.
		if(type == LocationType.LOCAL || type == LocationType.VIRTUAL) {
			SelectionData<SEFile> selection = panel().getSelectedItems();

			Intent result;
			// Assumes a non-empty selection: both branches call next() at least once, and that
			// throws on an empty one.
			Iterator<SEFile> it = selection.items.iterator();

			// Multiple results are used only on API 16 and later when the caller set
			// EXTRA_ALLOW_MULTIPLE; otherwise three selected files yield just the first.
			boolean multipleSupported = Build.VERSION.SDK_INT >= 16 &&
					getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

			if(multipleSupported) {
				result = new Intent();

				ClipDescription clip = new ClipDescription(
						"selection",
						new String[] {"application/*"});

				// ClipData needs its first item at construction, so the iterator's first element
				// goes here and the loop adds the rest as FileProvider URIs.
				ClipData data = new ClipData(
						clip,
						new ClipData.Item(FileProvider.getUri(
								fs.getDescriptor(), it.next())));
				while(it.hasNext()) {
					data.addItem(new ClipData.Item(FileProvider.getUri(
							fs.getDescriptor(), it.next())));
				}

				result.setClipData(data);
				// The file system is registered in FileSystemCache after its descriptor has been
				// used to build the URIs.
				FileSystemCache.getInstance().put(fs);
			} else {
				SEFile f = it.next();
				if(f instanceof VirtualFile) {
					f = ((VirtualFile)f).getRealFile();
				}
				result = getFileReturnIntent(fs, f);
			}

			setResult(RESULT_OK, result);
			finish();
		} else {
			Dialogs.showAlertDialog(this, 0, R.string.pick_local_files_only);
		}
	}
}
