/*
 * Shows one panel's clipboard file names in a dialog, under a title from describe() that says copy
 * or cut and gives the item count. The panel index comes from the "clipboard" argument. describe()
 * is also used by ClipboardSelectionDialog to label each filled clipboard.
 */
package com.velvatra.superexplorer2.common.clipboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Lists the files in the clipboard of the panel given by the argument "clipboard".
 */
public class ClipboardContentDialog extends RetainedDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getInstance makes a new, empty clipboard for an index that has none, so the list is then
		// empty rather than failing.
		Clipboard clipboard = Clipboard.getInstance(getArguments().getInt("clipboard"));

		IconicAdapter<String> adapter = new IconicAdapter<>(getActivity());
		// The selection is the panel's checked items, so the list shows them as they are when the
		// dialog is built; an empty clipboard leaves the list blank.
		if (clipboard.hasContent()) {
			for (SEFile file : clipboard.selection.items) {
				adapter.add(file.getName());
			}
		}

		return new SEDialogBuilder(getActivity())
				.setTitle(describe(getActivity(), clipboard).toString())
				.setAdapter(adapter, null)
				.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				})
				.buildDialog();
	}

	/**
	 * "Copied: n items" or "Cut: n items", with the copy or cut icon.
	 */
	static IconicAdapter.SimpleIconicItem describe(Context context, Clipboard clipboard) {
		// A null selection counts as 0; for example, three copied files put the item_count plural
		// for 3 into clipboard_copied_x.
		int count = clipboard.selection == null ? 0 : clipboard.selection.size();
		String items = ResUtils.getQuantity(R.plurals.item_count, count);
		String label = context.getString(clipboard.isCopy() ? R.string.clipboard_copied_x : R.string.clipboard_cut_x, items);
		Drawable icon = SEResources.get().getDrawable(clipboard.isCopy() ? R.drawable.ic_action_copy : R.drawable.ic_action_cut);
		return new IconicAdapter.SimpleIconicItem(label, icon);
	}
}
