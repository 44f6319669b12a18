package com.velvatra.superexplorer2.common.plugin;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.local.external.ExternalStoragePermissionGrant;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

/**
 * 
 * <b>Launching your fragment inside a plugin activity</b>
 * 
 * Host plugin activity shows a single {@link Fragment}, whose class name is given
 * in the 'fragment' extra and which is loaded with the plugin's class loader.
 * <br><br>
 * Use {@link #buildIndent(Identifier, Class) buildIndent} to create the intent.
 * 
 */
public class PluginActivity extends BaseActivity {
	private Plugin mPlugin;
	private Identifier mIdentifier;
	private View mEmptyView;
	private ActionMode mActionMode;
	/**
	 * Both extras are strings; getPluginIdentifier decodes the identifier from its encoded form.
	 */
	public static Intent buildIndent(Identifier id, Class<? extends Fragment> cls){
		Intent result = new Intent(SEApp.get(), PluginActivity.class);
		result.putExtra("fragment", cls.getName());
		result.putExtra("extra_identifier", id.encode());
		return result;
	}
	
	@Override
	protected int getBackgroundColor() {
		// Tablets use the darker background.
		return Utils.isTablet(this)? SEResources.getDarkerBackgroundColor(): super.getBackgroundColor();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// launch requests are forwarded to the plugin service
		if("com.velvatra.superexplorer2.plugin.LAUNCH".equals(getIntent().getAction())){
			// The identifier extra is copied onto the service intent, and the activity finishes
			// without showing any UI.
			startService(PluginService.getIntent().putExtra("extra_identifier", getIntent().getStringExtra("extra_identifier")));
			finish();
		} else {
			// the grant request's folder picker answers to onActivityResult below
			ExternalStoragePermissionGrant.getInstance().onNewActivity(this);
			setContentView(R.layout.activity_plugin);
			mEmptyView = findViewById(R.id.empty_view);
			
			// A fragment restored after the activity is recreated is already present, so a second
			// one is not added.
			if(getFragmentManager().findFragmentById(R.id.main) == null){
				String fragment = getIntent().getStringExtra("fragment");
				
				if(fragment == null){
					// the plugin should add an 'extra:fragment' with fragment class name
					throw new IllegalStateException("No fragment name for plugin activity");
				}
				
				Plugin plugin = getPlugin();
				if(plugin == null){
					showFatalError(R.string.resource_not_found);
				} else {
					try {
						// The plugin's class loader is used so fragment classes that exist only in
						// the plugin's code resolve.
						Class<?> fragmentClass = Class.forName(fragment, true, plugin.getClass().getClassLoader());
						// The fragment needs a public no-argument constructor; any reflection
						// failure is rethrown as RuntimeException.
						Fragment frag = (Fragment)fragmentClass.getConstructor().newInstance();						
						getFragmentManager().beginTransaction().add(R.id.main, frag).commit();
						setTitle(plugin.getName());
					} catch(Exception e){
						throw new RuntimeException(e);
					}
				}
			}		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 44 results go to the external storage permission grant, with a null Uri
		// when no data came back.
		if(requestCode == 44){
			ExternalStoragePermissionGrant.getInstance().onUriReceived(data == null? null: data.getData());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		mActionMode = mode;
	}
	
	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		mActionMode = null;
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an active action mode and only leaves the activity when none is open.
		if(mActionMode != null){
			mActionMode.finish();
		} else {
			super.onBackPressed();
		}
	}
	
	public void setEmptyViewVisible(boolean visible){
		ViewUtils.fade(visible, mEmptyView, 500L);
	}
	
	/**
	 * Retrieve plugin that is attached to this activity
	 */
	public Plugin getPlugin(){
		// Cached after the first successful lookup; a null result is looked up again on the next
		// call.
		if(mPlugin == null){
			mPlugin = PluginRegistry.getInstance()
				.getPluginById(getPluginIdentifier()); 
		}
		
		return mPlugin;
	}
	
	/**
	 * Retrieve identifier for plugin for this activity, attached to the intent either as parcelable extra
	 * or as its encoded string
	 */
	public Identifier getPluginIdentifier(){
		if(mIdentifier == null){
			// The parcelable form under the same key takes precedence over the encoded string.
			mIdentifier = getIntent().getParcelableExtra("extra_identifier");
			//if parcelable extra is not provided, deserialize string representation
			if(mIdentifier == null){
				String str = getIntent().getStringExtra("extra_identifier");
				if(str != null){
					mIdentifier = Identifier.decode(str);
				}
			}
			
			// Fails fast when neither form is present.
			if(mIdentifier == null){
				throw new IllegalStateException("No plugin identifier set with constant EXTRA_IDENDTIFIER");
			}
		}
		
		return mIdentifier;
	}
	
	/**
	 * Get generic plugin interface from plugin that's launched this activity intent
	 */
	public Object getPluginInterface(){
		Identifier id = getPluginIdentifier();
		Plugin plugin = getPlugin();
		// Throws NullPointerException when no plugin matches the identifier.
		return plugin.getInterface(id);
	}
}
