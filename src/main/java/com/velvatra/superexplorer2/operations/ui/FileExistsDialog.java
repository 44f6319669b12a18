/*
 * Activity that asks the user how to settle a name clash between an incoming file and an existing
 * one, then passes the answer to the waiting operation thread. onCreate fills size and date rows
 * from the two parcelled files and, for plain files, shows a size-based guess. After
 * OperationExecutor binds, the operation is looked up by "extra_id" to obtain its blocking
 * conflict resolver, load thumbnails and arm the compare button. A FileContentComparator thread
 * reads both files and reports back through postCompareResult; onClick resolves and finishes, and
 * onDestroy cleans up.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Dialog (activity) which shows up when an operation thread
 * hits a file conflict and needs the user's decision.
 * <p>
 * Must be opened with operation id, so the activity knows whom
 * to send the result.
 *
 */
public class FileExistsDialog extends DialogActivity implements View.OnClickListener {


	private CheckBox rememberBox;
	CircularProgressButton compareButton;
	OperationExecutor.ConflictResolver conflictResolver;
	SEFile newFile, oldFile;
	ThumbnailManager thumbnailManager;
	TextView statusText;
	FileContentComparator contentComparator;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thumbnailManager = ThumbnailManager.getInstance();

		// file1 is the incoming file, read through the source file system, and file2 is the
		// existing one on the target.
		newFile = getIntent().getParcelableExtra("file1");
		oldFile = getIntent().getParcelableExtra("file2");

		View view = getLayoutInflater().inflate(R.layout.dialog_file_exists, null);

		// Folder mode is decided by the existing item alone.
		boolean isFolder = oldFile.isDirectory();

		// build dialog text with the name of the new file
		int textId = isFolder ? R.string.folder_exists_dialog : R.string.file_exists_dialog;
		String msgName = newFile.getDisplayName();
		String styledMsg = ResUtils.getString(textId, msgName);
		((TextView) view.findViewById(R.id.name)).setText(styledMsg);


		// new
		((TextView) view.findViewById(R.id.option_new_size)).setText(newFile.getFormattedSize());
		((TextView) view.findViewById(R.id.option_new_date)).setText(Utils.formatDateTime(newFile.getTimestamp()));

		// old
		((TextView) view.findViewById(R.id.option_old_size)).setText(oldFile.getFormattedSize());
		((TextView) view.findViewById(R.id.option_old_date)).setText(Utils.formatDateTime(oldFile.getTimestamp()));


		// listener
		view.findViewById(R.id.option_old).setOnClickListener(this);
		view.findViewById(R.id.option_new).setOnClickListener(this);


		// compare button
		compareButton = (CircularProgressButton) view.findViewById(R.id.compare_button);
		// In indeterminate mode the button spins until postCompareResult sets it to 100 or -1.
		compareButton.setIndeterminateProgressMode(true);

		// remember checkbox
		rememberBox = (CheckBox) view.findViewById(R.id.remember);

		// status
		statusText = (TextView) view.findViewById(R.id.status);


		// modify for folders
		if (isFolder) {
			// Folders skip any comparison, and the two options are relabelled Skip and Merge,
			// though onClick still maps them to SKIP and OVERWRITE.
			statusText.setVisibility(View.GONE);
			compareButton.setVisibility(View.GONE);

			((TextView) view.findViewById(R.id.option_old_label)).setText(R.string.skip);
			((TextView) view.findViewById(R.id.option_new_label)).setText(R.string.merge);
		} else {
			// only for files
			compareFiles(newFile, oldFile);
		}


		SEDialogBuilder builder = new SEDialogBuilder(this);
		builder
				.setTitle(null)
				.setPositiveButton(ResUtils.getString(R.string.keep_both_files), this)
				.setNegativeButton(R.string.cancel, this)
				.setView(view);

		setContentView(builder.build());


		OperationExecutor.bind(new OperationExecutor.ServiceBinder() {
			@Override
			public void onBind(OperationExecutor executor) {
				// A missing extra yields id 0; if no thread is found, conflictResolver stays null
				// and every choice in onClick only logs, leaving the dialog open.
				final OperationThread thread = executor.find(getIntent().getLongExtra("extra_id", 0));

				if (thread != null) {
					conflictResolver = thread.getBlockingConflictResolver();

					// load icon
					thumbnailManager.displayThumbnail(newFile, thread.getSourceFileSystem(), (ImageView) findViewById(R.id.option_new_image));
					thumbnailManager.displayThumbnail(oldFile, thread.getTargetFileSystem(), (ImageView) findViewById(R.id.option_old_image));

				} else {
					SELog.e("Can't find blocking operation, this is an app error!");
				}

				// The listener is attached only after binding, so clicks before that do nothing;
				// once a result sets progress to 100 or -1, further clicks are ignored.
				compareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (compareButton.getProgress() == 0 && thread != null) {
							compareButton.startIndeterminate();

							contentComparator = new FileContentComparator(FileExistsDialog.this, thread);
							contentComparator.start();
						}
					}
				});
			}
		});
	}

	private void compareFiles(SEFile newFile, SEFile oldFile) {
		// Equal sizes only suggest a match, so the content comparison stays offered; different
		// sizes, such as 1024 and 1025 bytes, rule it out and hide the button.
		if (newFile.getSize() == oldFile.getSize()) {
			statusText.setText(ResUtils.getColoredString(R.string.files_appear_to_be_the_same, R.color.color_warning));

		} else {
			compareButton.setVisibility(View.GONE);
			statusText.setText(ResUtils.getColoredString(R.string.files_are_different, R.color.color_error));
		}
	}

	/**
	 * Post the comparison result to the UI thread.
	 *
	 * @param same Whether files appear to be identical.
	 */
	final void postCompareResult(final boolean same) {
		// This is called from the comparator thread, so view updates are moved onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (same) {
					compareButton.setProgress(100);
					statusText.setText(ResUtils.getColoredString(R.string.files_are_the_same, R.color.color_success));

				} else {
					compareButton.setProgress(-1);
					statusText.setText(ResUtils.getColoredString(R.string.files_are_different, R.color.color_error));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the thumbnails loaded for both files.
		thumbnailManager.clear(Arrays.asList(newFile, oldFile));

		if (contentComparator != null) {
			contentComparator.interrupt();
		}
	}

	@Override
	public void onClick(View v) {
		if (conflictResolver != null) {
			switch (v.getId()) {
				case R.id.option_old:
					conflictResolver.resolve(OperationThread.ConflictMode.SKIP, rememberBox.isChecked());
					break;

				case R.id.option_new:
					conflictResolver.resolve(OperationThread.ConflictMode.OVERWRITE, rememberBox.isChecked());
					break;

				case R.id.button1: {   // keep both
					conflictResolver.resolve(OperationThread.ConflictMode.KEEP_BOTH, rememberBox.isChecked());
					break;
				}

				case R.id.button2: {  // cancel => abort operation
					// Cancel always passes true regardless of the checkbox, so the whole operation
					// is aborted rather than just this file.
					conflictResolver.resolve(OperationThread.ConflictMode.CANCEL, true);
				}
			}

			// Any handled choice closes the dialog after the resolver has been answered.
			finish();

		} else {
			SELog.e("Can't resolve file conflict, because resolver is null!");
		}
	}


	/**
	 * Static nested thread that reaches the files and postCompareResult through the dialog
	 * reference passed to it.
	 */
	static class FileContentComparator extends Thread {
		private OperationThread thread;
		final FileExistsDialog dialog;

		FileContentComparator(FileExistsDialog dialog, OperationThread thread) {
			this.dialog = dialog;
			this.thread = thread;
		}

		@Override
		public void run() {
			FileSystem fs1 = thread.getSourceFileSystem();
			FileSystem fs2 = thread.getTargetFileSystem();

			// Starts as false, so a read or comparison failure is reported as "files are
			// different".
			boolean same = false;
			try {
				same = Utils.compareStreams(fs1.read(dialog.newFile), fs2.read(dialog.oldFile));

			} catch (IOException | SEException ignored) {
			}

			dialog.postCompareResult(same);
		}
	}
}
