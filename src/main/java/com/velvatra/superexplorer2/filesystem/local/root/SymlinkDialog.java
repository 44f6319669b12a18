/*
 * Lets the user create a symbolic link through root. The dialog is prefilled from the SEFile
 * passed in its arguments, and the location can be typed or chosen with a directory picker.
 * Pressing create checks the three fields and hands the target and the link path to RootUtils. The
 * create, cancel and browse buttons share one click listener that dispatches on the view id.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.files.DirPicker;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

public class SymlinkDialog extends DialogFragment {
	private EditText mTargetText;
	EditText mLocationText;
	private EditText mNameText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_symlink, null);

		mTargetText = (EditText) view.findViewById(R.id.text_target);
		mLocationText = (EditText) view.findViewById(R.id.text_location);
		mNameText = (EditText) view.findViewById(R.id.text_name);

		// The link name starts as the file's own name and the target as the file's full path. The
		// location field stays empty until the user types it or fills it through browse.
		final SEFile file = getFile();

		mNameText.setText(file.getName());
		mTargetText.setText(file.getPath());

		view.findViewById(R.id.button_browse).setOnClickListener(
				mOnClickListener);

		final SEDialogBuilder builder = new SEDialogBuilder(getActivity());
		builder.setPositiveButton(R.string.create, mOnClickListener)
				.promotePositiveButton().setNegativeButton(mOnClickListener)
				.setTitle(R.string.create_symlink).setView(view);

		return builder.buildDialog();
	}

	/**
	 * Reads the file this dialog was opened for from the "file1" argument; both onCreateDialog and
	 * browse call this, so that argument must be present.
	 */
	SEFile getFile() {
		return (SEFile) getArguments().getParcelable("file1");
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button1:
				validateAndCreate();
				break;
			case R.id.button2:
				dismiss();
				break;
			case R.id.button_browse:
				browse();
				break;
			}
		}
	};

	/**
	 * The picker opens at the parent directory of the file, and the chosen directory's path
	 * replaces whatever is in the location field.
	 */
	void browse() {
		final DirPicker picker = DirPicker.create(getFile().getParentPath());
		picker.setCallback(new AsyncReturn<SEFile>() {
			@Override
			public void onReturn(SEFile result) {
				mLocationText.setText(result.getPath());
			}
		});
		picker.show(getFragmentManager(), "dirpicker");
	}

	/**
	 * Location, name and target must each be non-empty; at the first empty one the dialog shakes
	 * and nothing is created. The link is created at the location with the name appended as a path
	 * segment.
	 */
	void validateAndCreate() {
		final String path = mLocationText.getText().toString();
		if (Utils.isStringEmpty(path)) {
			((SEDialog) getDialog()).shake();
			return;
		}

		final String name = mNameText.getText().toString();
		if (Utils.isStringEmpty(name)) {
			((SEDialog) getDialog()).shake();
			return;
		}

		final String filePath = Utils.appendPathSegment(path, name);
		final String target = mTargetText.getText().toString();
		if (Utils.isStringEmpty(target)) {
			((SEDialog) getDialog()).shake();
			return;
		}

		// On success the dialog closes; an SEException is shown in an alert and the dialog stays
		// open so the fields can be corrected.
		try {
			RootUtils.createSymLink(target, filePath);
			dismiss();
		} catch (SEException e) {
			Dialogs.showAlertDialog(getActivity(), e);
		}
	}
}
