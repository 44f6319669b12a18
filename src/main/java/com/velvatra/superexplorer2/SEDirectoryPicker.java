/*
 * SolidExplorer variant that ends with a result instead of browsing on. Depending on how it was
 * launched, the select action does one of three things: it builds a home-screen shortcut for the
 * current folder or a file, returns the chosen directory with its file-system descriptor, or saves
 * content shared with the app into that directory through a background paste. Successful paths set
 * a result and finish. The shortcut failure toasts and an invalid directory choice leave the
 * picker open, while a failed save still finishes.
 */
package com.velvatra.superexplorer2;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.TextFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SEDirectoryPicker extends SolidExplorer {
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_select:
				if(isActionCreateShortcut()) {
					DirectoryInfo dir =
							panel().getExplorer().getCurrentDirectory();
					if(dir != null) {
						SEFile file = dir.directory;
						SEFile.LocationType type = file.getLocationType();

						// A root path is handled by location type: a virtual root becomes a plugin
						// shortcut and a network root a remote-storage shortcut. Any other root,
						// or a network root with no matching storage, only shows a toast.
						if("/".equals(file.getPath())) {
							if(type == SEFile.LocationType.VIRTUAL) {
								Intent shortcut = Utils.createShortcutIntent(
										this,
										panel().getExplorer().getPlugin());
								setResult(RESULT_OK, shortcut);
								finish();
								return true;
							}
							if(type == SEFile.LocationType.NETWORK) {
								// Finds the storage by the id of the explorer's current
								// file-system descriptor.
								RemoteStorage storage = RemoteStorage.getByDescriptorId(
										panel().getExplorer().
												getFileSystemDescriptor().getId());
								if(storage != null) {
									Intent shortcut = Utils.createRemoteStorageShortcut(
											this, storage);
									setResult(RESULT_OK, shortcut);
									finish();
									return true;
								}
							}
							SEApp.toast(R.string.shortcut_not_created);
						} else {
							// Built asynchronously; the activity finishes in the callback.
							returnFileShortcut(dir.directory);
						}
					} else {
						SEApp.toast(R.string.shortcut_not_created);
						SELog.w("Directory for shortcut is null!");
					}
				} else {
					pickDirectory();
				}
				return true;
		}
		return super.onMenuItemClick(item);
	}

	public static Intent getLaunchIntent() {
		return new Intent(SEApp.get(), SEDirectoryPicker.class).
				setAction("com.velvatra.superexplorer2.PICK_DIRECTORY");
	}

	@Override
	protected int getUIMode() {
		return 1;
	}

	@Override
	public boolean onFileClick(Panel panel, SEFile file) {
		// Tapping a file ends the picker with a shortcut to it, while directories fall through to
		// normal navigation; virtual files are unwrapped first so only a local backing file
		// qualifies.
		if(file.isFile()) {
			if(file instanceof VirtualFile) {
				file = ((VirtualFile)file).getRealFile();
			}

			if(file.isLocal()) {
				returnFileShortcut(file);
			} else {
				SEApp.toast(R.string.shortcut_not_created);
			}

			return true;
		} else {
			return super.onFileClick(panel, file);
		}
	}

	void returnFileShortcut(SEFile f) {
		// Returns at once; setResult and finish run when the intent arrives through AsyncReturn.
		Utils.createShortcutIntent(
				this,
				f,
				panel().getExplorer().getFileSystem(),
				new AsyncReturn<Intent>() {
					@Override
					public void onReturn(Intent shortcut) {
						setResult(RESULT_OK, shortcut);
						finish();
					}
				});
	}

	void pickDirectory() {
		SelectionData<SEFile> sel = panel().getSelectedItems();

		SEFile selected;
		// The first selected item wins, then the current directory; with two folders selected,
		// only the first is used.
		if(sel != null && sel.size() > 0) {
			selected = sel.first();
		} else if(panel().getExplorer().getCurrentDirectory() != null) {
			selected = panel().getExplorer().getCurrentDirectory().directory;
		} else {
			selected = null;
		}

		// Stays open with a toast so the user can choose again.
		if(selected == null || !selected.exists()) {
			Toast.makeText(
					this,
					R.string.please_select_valid_directory,
					Toast.LENGTH_SHORT).show();
			return;
		}

		FileSystem fs = panel().getExplorer().getFileSystem();

		String action = getIntent().getAction();

		try {
			// Shared content is copied from the local file system into the selected folder of the
			// panel's file system, and the operation is pushed to the background before the
			// activity finishes.
			if(Intent.ACTION_SEND.equals(action) ||
					Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				List<SEFile> files = getFilesFromIntent(action);
				if(files.size() > 0) {
					OperationThread thread = OperationHelper.paste(
							files,
							new LocalFileSystem(),
							fs,
							selected,
							true);
					if(thread != null) {
						thread.pushToBackground();
					}
					SEApp.toast(ResUtils.getString(R.string.saving_to_x,
							fs.getName()));
				}
			} else if("com.velvatra.superexplorer2.PICK_DIRECTORY".equals(action)) {
				// For a plain pick, the caller gets the file-system descriptor under
				// "fsdescriptor" and the folder under "file1"; any other action finishes with no
				// result set.
				Intent i = new Intent();
				i.putExtra("fsdescriptor", fs.getDescriptor());
				i.putExtra("file1", selected);
				setResult(RESULT_OK, i);
			}
		} catch(SEException e) {
			SELog.w(e);
			SEApp.toast(e.getMessage());
		}
		// Reached both after success and after a caught SEException, so a failed save still closes
		// the picker.
		finish();
	}

	List<SEFile> getFilesFromIntent(String action) throws SEException {
		String mime = getIntent().getType();
		List<SEFile> files = new ArrayList<SEFile>();

		// ClipData items are read first: URIs become files and plain text becomes TextFile
		// entries.
		ClipData data = getIntent().getClipData();
		if(data != null) {
			for(int i = 0; i < data.getItemCount(); ++i) {
				ClipData.Item item = data.getItemAt(i);
				if(item.getUri() != null) {
					files.add(Utils.getFileFromUri(item.getUri(), mime));
				} else if(item.getText() != null) {
					files.add(new TextFile(item.getText().toString()));
				}
			}
		}

		// The EXTRA_STREAM extras are consulted only when ClipData produced nothing, so the same
		// URIs are not added twice; a SEND_MULTIPLE with two URIs in both places yields two files,
		// not four.
		if(files.isEmpty()) {
			if(Intent.ACTION_SEND.equals(action)) {
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if(uri != null) {
					files.add(Utils.getFileFromUri(uri, mime));
				}
			} else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(
						Intent.EXTRA_STREAM);
				if(uris != null) {
					for(Uri uri : uris) {
						files.add(Utils.getFileFromUri(uri, mime));
					}
				}
			}
		}

		return files;
	}
}
