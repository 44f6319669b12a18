/*
 * Shows a two-row list dialog, copy then move, titled with the target explorer's current directory
 * when one is known. A tap on a row dismisses the dialog and passes R.id.action_copy or
 * R.id.action_cut to the callback given to showCopyCutToDialog. The negative button only
 * dismisses. The explorer and the callback are plain fields set before show(), and onCreateDialog
 * reads them when it builds the dialog.
 */
package com.velvatra.superexplorer2.common.clipboard;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

/**
 * Asks whether files go to the explorer's current directory as a copy or a move, and returns
 * R.id.action_copy or R.id.action_cut.
 */
public class CopyOrCutDialog extends RetainedDialogFragment {

	private Explorer explorer;
	private AsyncReturn<Integer> asyncReturn;

	/**
	 * Shows the dialog for the target explorer; after a choice, onChosen gets its action id.
	 */
	public static void showCopyCutToDialog(Activity activity, Explorer to, final AsyncReturn<Integer> onChosen) {
		CopyOrCutDialog dialog = new CopyOrCutDialog();
		dialog.setExplorer(to);
		// The caller's callback is wrapped in one that only forwards the chosen action id.
		dialog.setAsyncReturn(new AsyncReturn<Integer>() {
			@Override
			public void onReturn(Integer actionId) {
				onChosen.onReturn(actionId);
			}
		});
		dialog.show(activity.getFragmentManager(), "copyOrCut");
	}

	/**
	 * The target; its current directory names the destination.
	 */
	public void setExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	public void setAsyncReturn(AsyncReturn<Integer> asyncReturn) {
		this.asyncReturn = asyncReturn;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		IconicAdapter<IconicAdapter.SimpleIconicItem> adapter = new IconicAdapter<>(getActivity());
		adapter.add(new IconicAdapter.SimpleIconicItem(getString(R.string.copy),
				SEResources.get().getDrawable(R.drawable.ic_action_copy)));
		adapter.add(new IconicAdapter.SimpleIconicItem(getString(R.string.clipboard_move),
				SEResources.get().getDrawable(R.drawable.ic_action_cut)));
		adapter.setDefaultIconBounds();

		SEDialogBuilder builder = new SEDialogBuilder(getActivity());
		// Without an explorer or a current directory the dialog has no title, but both rows still
		// show.
		if (explorer != null && explorer.getCurrentDirectory() != null) {
			builder.setTitle(getString(R.string.clipboard_copy_or_move_to_x,
					explorer.getCurrentDirectory().directory.getDisplayName()));
		}
		return builder
				.setAdapter(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog is dismissed before the callback runs, and the callback is
						// skipped when none was set.
						dismiss();
						if (asyncReturn != null) {
							// The mapping follows the order of the adapter rows: position 0 is the
							// copy row added first, and any other position is the move row.
							asyncReturn.onReturn(position == 0 ? R.id.action_copy : R.id.action_cut);
						}
					}
				})
				.setNegativeButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling never calls asyncReturn, so the caller gets no result at all.
						dismiss();
					}
				})
				.buildDialog();
	}
}
