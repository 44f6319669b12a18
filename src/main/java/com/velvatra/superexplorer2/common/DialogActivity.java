package com.velvatra.superexplorer2.common;

import android.app.Fragment;
import android.os.Bundle;

import com.velvatra.superexplorer2.common.res.SEResources;

/**
 * Activity shown as a dialog. Started with the extra "fragment" (a Fragment class name) it hosts
 * that fragment; subclasses set their own content instead.
 */
public class DialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String fragmentName = getIntent().getStringExtra("fragment");
		// a recreated activity gets its fragment back from the fragment manager
		if (fragmentName != null && savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, fragmentName, getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragmentName).commit();
		}
	}

	@Override
	protected int getThemeResource() {
		return SEResources.getDialogTheme();
	}

	@Override
	protected int getStatusBarColor() {
		return 0;
	}

	/**
	 * Keeps the dialog theme's window background.
	 */
	@Override
	protected void setWindowBackground() {
	}
}
