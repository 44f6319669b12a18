/*
 * Asks for a password in a masked text field and hands the typed text, or null on cancel, to a
 * callback, then closes. The static show helper sets the callback before showing. onResult relies
 * on this, because it calls the callback without a null check. The Done key and button1 both
 * return the text.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasswordDialog extends RetainedDialogFragment {
	private AsyncReturn<String> callback;

	public static void show(Activity activity, AsyncReturn<String> callback) {
		PasswordDialog dialog = new PasswordDialog();
		dialog.setCallback(callback);
		dialog.show(activity.getFragmentManager(), "password_dialog");
	}

	public PasswordDialog() {
	}

	public void setCallback(AsyncReturn<String> callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MaterialEditText text = (MaterialEditText) getActivity().getLayoutInflater().inflate(R.layout.edit_text, null);
		text.setTransformationMethod(new PasswordTransformationMethod());
		// The input type marks the field as a password and turns off suggestions, in addition to
		// the masking transformation set above.
		text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onResult(text.getText().toString());
					return true;
				}
				return false;
			}
		});

		// One listener serves both buttons: only a click on button1 returns the typed text, and
		// any other button returns null.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String result = null;
				if (v.getId() == R.id.button1)
					result = text.getText().toString();
				onResult(result);
			}
		};
		// The input service is looked up now, and showSoftInput is posted on the field to run 500
		// ms later instead of at once.
		final InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		text.postDelayed(new Runnable() {
			@Override
			public void run() {
				systemService.showSoftInput(text, 0);
			}
		}, 500);
		return new SEDialogBuilder(getActivity())
				.setView(text)
				.setMessage(R.string.please_enter_the_password)
				.setPositiveButton(buttonListener)
				.promotePositiveButton()
				.setNegativeButton(buttonListener)
				.buildDialog();
	}

	/**
	 * The callback runs before dismiss. It gets an empty string if the field was confirmed empty,
	 * and null only from the non-button1 button.
	 */
	void onResult(String pass) {
		callback.onReturn(pass);
		this.dismiss();
	}
}
