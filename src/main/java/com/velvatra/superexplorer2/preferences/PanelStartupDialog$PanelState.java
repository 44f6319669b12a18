package com.velvatra.superexplorer2.preferences;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.panel.StartupResolver;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.google.gson.Gson;

/**
 * Pending startup location of one panel, read from and written to preferences as JSON of
 * StartupResolver.SerializedState.
 */
class PanelState {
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

	public void set(String serialized) {
		if(serialized != null){
    		try {
    			state = gson.fromJson(serialized,
    			    StartupResolver.SerializedState.class);
    			
    			// A negative fsid with a valid identifier marks a plugin file system; its
    			// descriptor is built from the identifier rather than looked up by id.
    			if(state.fsid < 0 && Identifier.isValid(state.identifier)){
    			    descriptor = PluginRegistry.buildDescriptor(Identifier.decode(state.identifier));
    			} else {
    			    descriptor = FileSystemDescriptor.getById(state.fsid);
    			}
    		} catch (Exception e) {
    			// A parse or lookup failure is only logged; fields keep whatever was assigned
    			// before the exception.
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

	/**
	 * A state counts as valid once any location is set, even if its descriptor could not be
	 * resolved.
	 */
	public boolean isValid() {
		return state != null;
	}

	public String getLabel() {
	    // Local storage paths are shown bare; other file systems are prefixed with their display
	    // name, e.g. "Name:/path".
	    if (state == null)
	        return ResUtils.getString(R.string.no_item_selected);
	    else if(descriptor != null && descriptor.getId() != LocalStorage.LOCAL_DESCRIPTOR.getId())
	        return descriptor.getDisplayName() + ":" + state.path;
	    else
	        return state.path;
	}

}
