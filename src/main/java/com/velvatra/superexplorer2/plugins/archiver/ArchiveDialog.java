/*
 * Builds the new-archive form in code and hands the choices back through a callback.
 * onCreateDialog creates the name field, the format and compression spinners and the password
 * field, and both dialog buttons go to one click listener. The create button runs
 * validateAndReturn, which reads those same views, so it only works after onCreateDialog has run.
 * It builds an ArchiveProperties, passes it to the callback set with setCallback and closes the
 * dialog, while a rejected name keeps the dialog open.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import net.sf.sevenzipjbinding.ArchiveFormat;

import java.util.Locale;

/**
 * Asks for the name, format, compression level and optional password of a new archive. The
 * argument "input" is the suggested name; the caller fills in the directory.
 */
public class ArchiveDialog extends DialogFragment {

	/**
	 * Formats ArchiveOperation can write: several items and a settable compression level.
	 */
	static final ArchiveFormat[] FORMATS = { ArchiveFormat.ZIP, ArchiveFormat.SEVEN_ZIP };
	/**
	 * Parallel to FORMATS: the selected spinner position indexes both arrays, so their order and
	 * length must match.
	 */
	private static final String[] EXTENSIONS = { ".zip", ".7z" };
	/**
	 * Listed in the order of ArchiveProperties.Compression, because a spinner position is turned
	 * into the constant with the same ordinal.
	 */
	private static final int[] COMPRESSION_NAMES = { R.string.compression_store, R.string.compression_fastest,
			R.string.compression_fast, R.string.compression_normal, R.string.compression_maximum,
			R.string.compression_ultra };

	/**
	 * Created in onCreateDialog and read back in validateAndReturn.
	 */
	private EditText mNameField;
	private EditText mPasswordField;
	private Spinner mFormatSpinner;
	private Spinner mCompressionSpinner;

	/**
	 * May stay null; the properties are then built and dropped.
	 */
	private AsyncReturn<ArchiveProperties> mCallback;

	public void setCallback(AsyncReturn<ArchiveProperties> callback) {
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		String input = getArguments() != null ? getArguments().getString("input") : null;

		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);

		mNameField = new EditText(context);
		mNameField.setSingleLine(true);
		mNameField.setHint(R.string.name);
		// Only on first creation: when the dialog is recreated, the field restores the text the
		// user had typed, which the suggestion would otherwise replace.
		if (savedInstanceState == null && input != null) {
			mNameField.setText(input);
		}
		// The ids let the framework save and restore each view's state across recreation.
		mNameField.setId(R.id.archive_name);
		form.addView(mNameField);

		form.addView(label(context, R.string.archive_format));
		mFormatSpinner = new Spinner(context);
		mFormatSpinner.setId(R.id.archive_format);
		String[] formatNames = new String[FORMATS.length];
		for (int i = 0; i < FORMATS.length; i++) {
			formatNames[i] = FORMATS[i].getMethodName();
		}
		mFormatSpinner.setAdapter(createAdapter(context, formatNames));
		form.addView(mFormatSpinner);

		form.addView(label(context, R.string.compression));
		mCompressionSpinner = new Spinner(context);
		mCompressionSpinner.setId(R.id.archive_compression);
		String[] compressionNames = new String[COMPRESSION_NAMES.length];
		for (int i = 0; i < COMPRESSION_NAMES.length; i++) {
			compressionNames[i] = ResUtils.getString(COMPRESSION_NAMES[i]);
		}
		mCompressionSpinner.setAdapter(createAdapter(context, compressionNames));
		// Preselects the position of Compression.NORMAL.
		mCompressionSpinner.setSelection(ArchiveProperties.Compression.NORMAL.ordinal());
		form.addView(mCompressionSpinner);

		mPasswordField = new EditText(context);
		mPasswordField.setSingleLine(true);
		mPasswordField.setHint(R.string.password_optional);
		mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordField.setId(R.id.archive_password);
		form.addView(mPasswordField);

		SEDialogBuilder builder = new SEDialogBuilder(context);
		builder.setTitle(R.string.add_to_archive)
				.setPositiveButton(R.string.create, mOnClickListener).promotePositiveButton()
				.setNegativeButton(R.string.cancel, mOnClickListener)
				.setView(form);
		SEDialog dialog = new SEDialog(context);
		dialog.setContentView(builder.build());

		// Requests the soft keyboard for the name field; onDismiss hides it again.
		Utils.showKeyboard(mNameField, 500);
		return dialog;
	}

	private static TextView label(Context context, int text) {
		TextView label = new TextView(context);
		label.setText(text);
		return label;
	}

	private static ArrayAdapter<String> createAdapter(Context context, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	@Override
	public void onDismiss(DialogInterface di) {
		super.onDismiss(di);
		Utils.hideKeyboard(mNameField);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// button1 is the positive (create) button; any other button cancels.
			if (v.getId() == R.id.button1) {
				validateAndReturn();
			} else {
				dismiss();
			}
		}
	};

	/**
	 * An empty or path-like name shakes the dialog; otherwise the properties go to the callback.
	 */
	void validateAndReturn() {
		String name = mNameField.getText().toString().trim();
		if (Utils.isStringEmpty(name) || name.indexOf('/') >= 0) {
			((SEDialog) getDialog()).shake();
			return;
		}

		int format = mFormatSpinner.getSelectedItemPosition();
		// The archive file gets the extension of its format unless the name already has it
		if (!name.toLowerCase(Locale.ROOT).endsWith(EXTENSIONS[format])) {
			// For example, "backup" with ZIP becomes "backup.zip", "Backup.ZIP" stays as typed
			// because the test is case-insensitive, and "backup.7z" with ZIP becomes
			// "backup.7z.zip".
			name += EXTENSIONS[format];
		}

		ArchiveProperties properties = new ArchiveProperties();
		properties.name = name;
		properties.format = FORMATS[format];
		// Maps the spinner position to the constant with that ordinal; see COMPRESSION_NAMES.
		properties.compression = ArchiveProperties.Compression.values()[mCompressionSpinner.getSelectedItemPosition()];
		String password = mPasswordField.getText().toString();
		// No password means no encryption (an empty one would encrypt with an empty key)
		properties.password = password.length() > 0 ? password : null;

		if (mCallback != null) {
			mCallback.onReturn(properties);
		}
		// Reached only for an accepted name, so a rejected one leaves the form open for
		// correction.
		dismiss();
	}
}
