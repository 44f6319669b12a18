/*
 * Offers a fixed list of file types, each shown with a label and an icon from the current icon
 * set. The MIME type the user picks goes to a callback, and then the dialog closes. onCreate reads
 * the MIME type array and builds the adapter, and onCreateDialog wraps that adapter in a list
 * dialog with a cancel button, so the adapter must exist before the dialog is built.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

public class OpenAsDialog extends RetainedDialogFragment {
	AsyncReturn<String> callback;
	String[] mimeTypes;
	private IconicAdapter<IconicAdapter.IconicItem> adapter;

	/**
	 * The clicked position indexes mimeTypes directly, because the adapter holds one item per
	 * label in the same order. A null callback just closes the dialog.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (callback != null)
				callback.onReturn(mimeTypes[position]);
			dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mimeTypes = getActivity().getResources().getStringArray(R.array.open_as_mime_types);
		adapter = createAdapter();
	}

	private IconicAdapter<IconicAdapter.IconicItem> createAdapter() {
		String[] labels = SEApp.getRes().getStringArray(R.array.open_as_labels);
		IconicAdapter<IconicAdapter.IconicItem> adapter = new IconicAdapter<>(getActivity());
		IconSetPlugin iconSet = ThumbnailManager.getInstance().getIconSet();
		// Labels and MIME types are paired by index, and the loop runs over the labels, so the
		// MIME array needs at least as many entries as the label array.
		for (int i = 0; i < labels.length; i++) {
			adapter.add(new IconicAdapter.SimpleIconicItem(labels[i], iconSet.getIcon(mimeTypes[i])));
		}
		return adapter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SEDialogBuilder builder = new SEDialogBuilder(getActivity());
		builder.
				setTitle(R.string.open_as_type).
				setNegativeButton(R.string.cancel, new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				}).
				setAdapter(adapter, itemClickListener).
				shrinkViewMargins();

		// The builder's view is set as the content of a plain Dialog using the app's dialog theme,
		// rather than handed back as a built dialog.
		Dialog dialog = new Dialog(getActivity(), SEResources.getDialogTheme());
		dialog.setContentView(builder.build());
		return dialog;
	}

	public void setCallback(AsyncReturn<String> callback) {
		this.callback = callback;
	}
}
