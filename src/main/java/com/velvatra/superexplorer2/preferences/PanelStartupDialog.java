/*
 * Lets the user pick a startup folder for each of two panels, stored as JSON under
 * panel_default_location_0 and panel_default_location_1. Building the dialog loads both panels'
 * saved states, and the radio group chooses which panel the status line and buttons act on. Browse
 * launches a directory picker whose result replaces that panel's state in memory. Clear erases the
 * stored location at once. Apply writes each panel that has a state, then dismisses.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEDirectoryPicker;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.panel.StartupResolver;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.google.gson.Gson;
public class PanelStartupDialog extends DialogFragment {

	/**
	 * One entry per panel, indexed by the number used in the preference key; the entries are
	 * filled in onCreateDialog, so listeners and save must not run before the dialog is built.
	 */
	PanelState[] panelStates = new PanelState[2];
	/** current panel selected */
	int selectedPanel;

	private View dialogView;
	private TextView statusText;

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rd_panel_0:
				selectedPanel = 0;
				break;
			case R.id.rd_panel_1:
				selectedPanel = 1;
				break;
			}
			
			initState(selectedPanel);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_browse:
				Intent intent = SEDirectoryPicker.getLaunchIntent();
				// The request code is not checked in onActivityResult; any successful result with
				// data is applied to whichever panel is selected when it returns.
				startActivityForResult(intent, 1);
				break;
			// There is no break here: Apply falls through into the negative button's case, so
			// saving is always followed by dismissal.
			case R.id.button1:
				save();
			case R.id.button2:
				dismiss();
				break;
			case R.id.button3:
				// Clear resets the in-memory state and removes the stored value right away,
				// without a preference event, instead of waiting for Apply.
				setState(selectedPanel, null);
				Preferences.put(String.format("panel_default_location_%d", selectedPanel), null, false);
				break;
			}

		}
	};

	@Override
	public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
		dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_panel_defaults, null);

		statusText = (TextView) dialogView.findViewById(R.id.status_text);

		dialogView.findViewById(R.id.button_browse).setOnClickListener(
				clickListener);

		((RadioGroup) dialogView.findViewById(R.id.rd_panel_group))
				.setOnCheckedChangeListener(checkedListener);

		SEDialogBuilder builder = new SEDialogBuilder(getActivity());

		builder.setPositiveButton(R.string.apply, clickListener)
				.promotePositiveButton().setNegativeButton(clickListener)
				.setNeutralButton(R.string.clear, clickListener)
				.setView(dialogView);

		// init saved states
		for(int i = 0; i < panelStates.length; ++i){
			panelStates[i] = new PanelState(i);
		}
		
		initState(0);
		
		return builder.buildDialog();
	};

	final void setState(int panel, String serialized){
		panelStates[panel].set(serialized);
		initState(panel);
	}
	
	final void initState(int panel) {
	    
	    PanelState state = panelStates[panel];
	    statusText.setText(state.getLabel());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && data != null) {

			FileSystemDescriptor fsd = data
					.getParcelableExtra("fsdescriptor");

			SEFile file = (SEFile) data.getParcelableExtra("file1");
			
			// The picker's descriptor and the file's path replace the selected panel's state;
			// nothing is stored until Apply.
			panelStates[selectedPanel].set(fsd, file.getPath());
			statusText.setText(panelStates[selectedPanel].getLabel());
		}
	};
	
	void save(){
		for(int i = 0; i < panelStates.length; ++i){
			// Panels without a state are skipped, so their stored value is left as it is.
			if(panelStates[i].isValid()){
				Preferences.put(String.format("panel_default_location_%d", i), panelStates[i].serialize());
			}
		}
	}

	static class PanelState {
		FileSystemDescriptor descriptor;
		private StartupResolver.SerializedState state;
		private Gson gson = new Gson();

		PanelState(int panel){
			set(Preferences.get(String.format("panel_default_location_%d", panel), 
			    null));
		}

		public String serialize(){
			return gson.toJson(state);
		}

		/**
		 * Null clears both fields. Otherwise the JSON is parsed, and a negative fsid with a valid
		 * identifier rebuilds a plugin descriptor from the decoded identifier; any other record is
		 * looked up by fsid. Failures are only logged.
		 */
		public void set(String serialized) {
			if(serialized != null){
	    		try {
	    			state = gson.fromJson(serialized,
	    			    StartupResolver.SerializedState.class);

	    			if(state.fsid < 0 && Identifier.isValid(state.identifier)){
	    			    descriptor = PluginRegistry.buildDescriptor(Identifier.decode(state.identifier));
	    			} else {
	    			    descriptor = FileSystemDescriptor.getById(state.fsid);
	    			}
	    		} catch (Exception e) {
	    			SELog.w(e);
	    		}
			} else {
				descriptor = null;
				state = null;
			}
		}

		public void set(FileSystemDescriptor fsd, String path){
			state = new StartupResolver.SerializedState();
			state.fsid = fsd.getId();
			state.path = path;
			state.identifier = fsd.getPluginIdentifier().encode();
			descriptor = fsd;
		}

		public boolean isValid() {
			return state != null;
		}

		/**
		 * For example, a plugin descriptor named Remote with path /docs gives Remote:/docs, while
		 * the local descriptor or a null descriptor gives just /docs.
		 */
		public String getLabel() {
		    if (state == null)
		        return ResUtils.getString(R.string.no_item_selected);
		    else if(descriptor != null && descriptor.getId() != LocalStorage.LOCAL_DESCRIPTOR.getId())
		        return descriptor.getDisplayName() + ":" + state.path;
		    else
		        return state.path;
		}

	}
}
