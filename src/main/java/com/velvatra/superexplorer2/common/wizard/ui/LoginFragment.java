/*
 * Shows a wizard page with username and password fields plus two checkboxes, and keeps the page's
 * data bundle in step with them. onCreateView fills the views from mPage's data under "username",
 * "password" and "save". onViewCreated then attaches PageTextWatcher instances, so later edits
 * write back under the same keys. The "save" checkbox stores its state and calls notifyDataChanged
 * itself, while the show-password checkbox only changes how the field is drawn. When the
 * fragment's menu is hidden, the soft keyboard is dismissed.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.model.PageTextWatcher;

public class LoginFragment extends WizardFragment {
	private TextView mNameView;
	TextView mPasswordView;
	
	/**
	 * Puts the page key in the arguments bundle under "key", and the framework keeps that bundle
	 * when it re-creates the fragment.
	 */
	public static LoginFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_login, container, false);
        mNameView = (TextView) rootView.findViewById(R.id.username);
        // The text is set here, before the watchers are added in onViewCreated, so filling the
        // fields does not write the same values back into the page data.
        mNameView.setText(mPage.getData().getString("username"));
        
        mPasswordView = (TextView) rootView.findViewById(R.id.password);
        mPasswordView.setText(mPage.getData().getString("password"));
        
        CheckBox showPassword = (CheckBox) rootView.findViewById(R.id.checkbox_show_password);
        showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A null transformation shows the password as plain text, and a fresh
				// PasswordTransformationMethod masks it again.
				mPasswordView.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
			}
		});
        
        CheckBox savePasswordCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_password);
        // Bundle.getBoolean returns false when "save" is absent, so the box starts unchecked on a
        // new page.
        savePasswordCheckBox.setChecked(mPage.getData().getBoolean("save"));
        savePasswordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// The value is stored before notifyDataChanged so that listeners reading the
        		// bundle see the new state.
        		mPage.getData().putBoolean("save", isChecked);
        		mPage.notifyDataChanged("save");
        	}
		});
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mNameView.addTextChangedListener(new PageTextWatcher(mPage, "username"));
        mPasswordView.addTextChangedListener(new PageTextWatcher(mPage, "password"));
	}
	
	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		// mNameView stays null until onCreateView runs, and setMenuVisibility can be called before
		// that, so the keyboard is left alone in that case.
		if (mNameView != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!isVisible) {
				// Only hiding is handled: when the page becomes visible again, no keyboard is
				// requested.
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}		
	}
}
