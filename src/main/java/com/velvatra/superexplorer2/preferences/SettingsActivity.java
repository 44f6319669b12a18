/*
 * Hosts one settings screen in a padded frame layout, choosing the fragment from the launch
 * intent's action. The about and licenses actions get their own fragment and title, and any other
 * action, including none, shows the settings fragment.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;

public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		FrameLayout contentView = new FrameLayout(this);
		contentView.setId(R.id.content);
		contentView.setPadding(0,
				getResources().getDimensionPixelSize(R.dimen.marginTopTranslucent),
				0, 0);

		setContentView(contentView);
		
		Fragment fragment;
		String action = getIntent().getAction();
		// A null action becomes an empty string, because a switch on a null String throws
		// NullPointerException; the empty string falls to the default case.
		if(action == null)
		    action = "";
		
		switch (action){
		case "about":
			fragment = new About();
			setTitle(R.string.about_application);
			break;
		case "licenses":
			fragment = new OpenSourceLicensesFragment();
			setTitle(R.string.licenses);
			break;
		default:
			fragment =  new BetaSettingsFragment();
		}
		
		getFragmentManager().beginTransaction()
		    .replace(R.id.content, fragment).commit();
	}

}
