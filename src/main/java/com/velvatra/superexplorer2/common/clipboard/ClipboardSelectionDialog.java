/*
 * Lists every clipboard that holds content, each labelled by ClipboardContentDialog.describe(),
 * and hands the one tapped to the caller's callback. The set of clipboards is taken once, when the
 * dialog is built. Cancel and a tap both close the dialog, but only a tap calls back.
 */
package com.velvatra.superexplorer2.common.clipboard;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;

/**
 * Lets the user pick which of the filled clipboards to paste.
 */
public class ClipboardSelectionDialog extends RetainedDialogFragment {

	public interface AsyncReturn {
		void onClipboardSelected(Clipboard clipboard);
	}

	private com.velvatra.superexplorer2.common.interfaces.AsyncReturn<Clipboard> asyncReturn;

	/**
	 * Wraps the single-method callback in the generic AsyncReturn, so both setters end in the same
	 * field.
	 */
	public void setAsyncReturn(final AsyncReturn asyncReturn) {
		setAsyncReturn(new com.velvatra.superexplorer2.common.interfaces.AsyncReturn<Clipboard>() {
			@Override
			public void onReturn(Clipboard clipboard) {
				asyncReturn.onClipboardSelected(clipboard);
			}
		});
	}

	public void setAsyncReturn(com.velvatra.superexplorer2.common.interfaces.AsyncReturn<Clipboard> asyncReturn) {
		this.asyncReturn = asyncReturn;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept as a final array so the click handler can map a list position back to its
		// clipboard; the adapter is filled in the same order, so position 1 is clipboards[1].
		final Clipboard[] clipboards = Clipboard.getActive();

		IconicAdapter<IconicAdapter.SimpleIconicItem> adapter = new IconicAdapter<>(getActivity());
		for (Clipboard clipboard : clipboards) {
			adapter.add(ClipboardContentDialog.describe(getActivity(), clipboard));
		}
		adapter.setDefaultIconBounds();

		return new SEDialogBuilder(getActivity())
				.setTitle(R.string.clipboard_paste_from)
				.setAdapter(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dismiss();
						// With no callback set, a tap only closes the dialog.
						if (asyncReturn != null) {
							asyncReturn.onReturn(clipboards[position]);
						}
					}
				})
				.setNegativeButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				})
				.buildDialog();
	}
}
