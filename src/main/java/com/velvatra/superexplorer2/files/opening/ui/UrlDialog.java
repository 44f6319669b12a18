/*
 * Fetches a link in the background through the subclass's loadUrl and shows it with share, copy
 * and cancel buttons, each routed to an abstract hook before the dialog closes. The background
 * task stores its result in url. Until it arrives, or if it failed, share and copy only shake the
 * dialog, while cancel still works.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public abstract class UrlDialog extends DialogFragment {
	String url;
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// button2 is the cancel button, so it is the only button that acts while url is null.
			if (url == null && v.getId() != R.id.button2) {
				SEDialog dialog = (SEDialog) getDialog();
				dialog.shake();
			} else {
				switch (v.getId()) {
					case R.id.button3:
						Utils.copyToSystemClipboard("Link", url);
						onDismiss(true);
						break;
					case R.id.button1:
						// Sharing calls only onShareLink, not onDismiss. Every accepted click then
						// ends in the dismiss below.
						onShareLink(url);
						break;
					case R.id.button2:
						onDismiss(false);
						break;
				}
				dismiss();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SEDialogBuilder builder = new SEDialogBuilder(getActivity());
		builder
				.setPositiveButton(R.string.share, buttonListener)
				.promotePositiveButton()
				.setNegativeButton(R.string.cancel, buttonListener)
				.setNeutralButton(R.string.copy, buttonListener)
				.setView(R.layout.dialog_url);

		// The task runs on the thread pool executor, so it is not queued behind other AsyncTasks
		// on the default serial executor. Only SEException is caught, and it leaves url null.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = null;
				try {
					url = loadUrl();
				} catch (SEException e) {
					SELog.w(e);
				}
				return url;
			}

			@Override
			protected void onPostExecute(String url) {
				UrlDialog.this.url = url;
				Dialog dialog = getDialog();
				// If the dialog is already gone, a failure is reported with a toast, and a success
				// is only kept in url.
				if (dialog != null) {
					dialog.findViewById(R.id.progress).setVisibility(View.GONE);
					EditText text = (EditText) dialog.findViewById(R.id.text);
					if (url == null)
						text.setError(ResUtils.getString(R.string.unable_to_retrieve_the_link));
					else
						text.setText(url);
				} else {
					if (url == null)
						SEApp.toast(ResUtils.getString(R.string.unable_to_retrieve_the_link));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return builder.buildDialog();
	}

	protected abstract void onShareLink(String url);

	protected abstract void onDismiss(boolean copied);

	protected abstract String loadUrl() throws SEException;
}
