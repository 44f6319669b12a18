/*
 * Static helpers that build and immediately show SEDialog windows for alerts, confirmations and
 * single-line text input. Overloads that take resource ids resolve them to strings and delegate to
 * the CharSequence variants, which do the building. Every button click goes to the optional
 * DialogDismissListener with the clicked button's id and, for input dialogs, the current text.
 * With no listener, a click simply dismisses the dialog.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class Dialogs {
	
	/**
	 * buttonId is the clicked view's id; the input dialog's keyboard Done action reports
	 * R.id.button1. input is null for alert and confirm dialogs.
	 */
	public interface DialogDismissListener {

		public void dialogDismiss(SEDialog dialog, int buttonId, String input);
	}
	
	public static SEDialog showAlertDialog(final Context context, final CharSequence title, 
											final CharSequence message, final DialogDismissListener listener) {
		// The dialog is created before the builder so the click listener can capture it and pass
		// it to the caller.
		final SEDialog dialog = new SEDialog(context);
		final SEDialogBuilder builder = new SEDialogBuilder(context);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok, new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// When a listener is given, the dialog is not dismissed here; closing it is left
				// to the listener.
				if(listener != null)
					listener.dialogDismiss(dialog, v.getId(), null);
				else
					dialog.dismiss();
			}
		});
		builder.setMessage(message);
		dialog.setContentView(builder.build());
		dialog.show();
		return dialog;
	}
	
	public static SEDialog showAlertDialog(final Context context, CharSequence title, 
			CharSequence message) {
		return showAlertDialog(context, title, message, null);
	}
	
	public static SEDialog showAlertDialog(final Context context, final Exception e) {
		String message = e.getMessage();
		// A null exception message falls back to the unknown_error string, so the error dialog
		// always has text.
		if(message == null)
			message = ResUtils.getString(R.string.unknown_error);
		return showAlertDialog(context, R.string.error, message);
	}
	
	public static SEDialog showAlertDialog(final Context context, int title, CharSequence message, DialogDismissListener listener) {
		// A title id of 0 means no title, rather than a resource lookup.
		return showAlertDialog(context, title == 0 ? null : ResUtils.getString(title), message, listener);
	}
	
	public static SEDialog showAlertDialog(final Context context, int title, CharSequence message) {
		return showAlertDialog(context, title, message, null);
	}
	
	public static SEDialog showAlertDialog(final Context context, int title, int message) {
		return showAlertDialog(context, title, context.getResources().getText(message), null);
	}
	
	public static SEDialog showConfirmDialog(final Context context, int message, int positiveBtn, final DialogDismissListener listener) {
		return showConfirmDialog(context, null, ResUtils.getString(message), positiveBtn, R.string.cancel, listener);
	}
	
	public static SEDialog showConfirmDialog(final Context context, int message, int positiveBtn, int negativeBtn, final DialogDismissListener listener) {
		return showConfirmDialog(context, null, ResUtils.getString(message), positiveBtn, negativeBtn, listener);
	}
	
	public static SEDialog showConfirmDialog(final Context context, CharSequence message, int positiveBtn, final DialogDismissListener listener) {
		return showConfirmDialog(context, null, message, positiveBtn, R.string.cancel, listener);
	}
	
	public static SEDialog showConfirmDialog(final Context context, CharSequence title, final CharSequence message, int positiveBtn, int negativeBtn, 
			final DialogDismissListener listener) {
		final SEDialog dialog = new SEDialog(context);
		final SEDialogBuilder builder = new SEDialogBuilder(context);
		builder.setTitle(title);
		final View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if(listener != null)
					listener.dialogDismiss(dialog, v.getId(), null);
				else
					dialog.dismiss();
			}
		};
		// Positive and negative buttons share one listener; the caller tells them apart by
		// buttonId.
		builder.setPositiveButton(positiveBtn, buttonListener).promotePositiveButton();
		builder.setNegativeButton(negativeBtn, buttonListener);
		builder.setMessage(message);
		dialog.setContentView(builder.build());
		dialog.show();
		return dialog;
	}
	
	public static SEDialog showInputDialog(final Context context, final int title, final int message, 
											final String initialValue, final boolean password, final DialogDismissListener listener) {
		return showInputDialog(context, title, ResUtils.getString(message), initialValue, password, listener);
	}
	
	public static SEDialog showInputDialog(final Context context, CharSequence title, final int message, 
			final String initialValue, final boolean password, final DialogDismissListener listener) {
		return showInputDialog(context, title, ResUtils.getString(message), initialValue, password, listener);
	}
	
	public static SEDialog showInputDialog(final Context context, final int title, CharSequence message, 
			final String initialValue, final boolean password, final DialogDismissListener listener) {
		return showInputDialog(context, ResUtils.getString(title), message, initialValue, password, listener);
	}
	
	public static SEDialog showInputDialog(final Context context, CharSequence title, CharSequence message, 
											final String initialValue, final boolean password, final DialogDismissListener listener) {
		final SEDialog dialog = new SEDialog(context);
		final MaterialEditText text = (MaterialEditText)LayoutInflater.from(context).inflate(R.layout.edit_text, null);
		text.setSingleLine(true);

		if(password) {
			text.setTransformationMethod(new PasswordTransformationMethod());
			text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Pressing Done on the keyboard is reported as a press of button1 with the typed
				// text.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					listener.dialogDismiss(dialog, R.id.button1, text.getText().toString());
					return true;
				}
				return false;
			}
		});

		final SEDialogBuilder builder = new SEDialogBuilder(context);
		builder.setTitle(title);
		final View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if(listener != null)
					listener.dialogDismiss(dialog, v.getId(), text.getText().toString());
				else
					dialog.dismiss();
			}
		};
		// Selects the name without a leading dot or extension. For notes.txt the dots are at 5 and
		// 5, so 0 to 5 selects notes. For .bashrc both indexes are 0, lastIndex becomes 7, and 1
		// to 7 selects bashrc. For README both are -1, so the whole string is selected.
		if (initialValue != null) {
			text.setText(initialValue);
			// select the name part, without a leading dot and the extension
			int dotIndex = initialValue.indexOf('.');
			int lastIndex = initialValue.lastIndexOf('.');
			if(dotIndex == 0 && dotIndex == lastIndex)
				lastIndex = initialValue.length();
			text.setSelection(dotIndex == 0 ? 1 : 0, lastIndex == -1 ? initialValue.length() : lastIndex);
		}
		
		builder.setPositiveButton(android.R.string.ok, buttonListener).promotePositiveButton();
		builder.setNegativeButton(android.R.string.cancel, buttonListener);
		builder.setMessage(message); 
		builder.setView(text);
		dialog.setContentView(builder.build());

		// Password prompts ignore back and outside taps, so only a button or Done closes them.
		if(password)
			dialog.setCancelable(false);
		
		dialog.show();
		
	
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		text.requestFocus();

		// Hides the keyboard however the dialog is closed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(final DialogInterface arg0) {
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			}
		});

		// The keyboard is requested 500 ms later so the just-shown dialog window can attach first.
		text.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				imm.showSoftInput(text, 0);
			}
		}, 500);

		return dialog;
	}
	
	
}
