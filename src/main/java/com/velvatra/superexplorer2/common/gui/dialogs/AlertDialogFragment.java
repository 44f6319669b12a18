/*
 * Shows a single-button message dialog as a retained fragment and can close the host activity when
 * that button is pressed. The finish flag travels in the arguments bundle, and the message is held
 * in a plain field set by show.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class AlertDialogFragment extends RetainedDialogFragment {

	
	CharSequence message;
	/**
	 * Puts the finish flag into the arguments before show and stores the message on the instance.
	 * The fragment is registered under the caller's tag.
	 */
	public static AlertDialogFragment show(Activity activity, CharSequence message, String tag, boolean finish) {
		AlertDialogFragment alert = new AlertDialogFragment();
		
		Bundle b = new Bundle();
		b.putBoolean("finish", finish);
		alert.setArguments(b);
		
		alert.message = message;
		alert.show(activity.getFragmentManager(), tag);
		return alert;

	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new SEDialogBuilder(getActivity())
		.setMessage(message)
		.setPositiveButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the activity is optionally finished. The flag is
				// read back from the arguments.
				dismiss();
				if (getArguments().getBoolean("finish"))
					getActivity().finish();
			}
		})
		.buildDialog();
	}
	
}
