/*
 * Edits one text value stored under the page data key "_". The field is filled in onCreateView,
 * and edits are written back through a PageTextWatcher added in onViewCreated, after the initial
 * text is set, so filling the field causes no write-back. The soft keyboard is hidden when the
 * fragment's menu becomes invisible.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.model.PageTextWatcher;

public class SingleInputFragment extends WizardFragment {
	private TextView inputView;
	
	public static SingleInputFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		SingleInputFragment fragment = new SingleInputFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_single_input, container, false);
        inputView = (TextView) rootView.findViewById(R.id.input);        
        // On a new page the key is absent, getString returns null, and the field starts empty.
        inputView.setText(mPage.getData().getString("_"));
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        inputView.addTextChangedListener(new PageTextWatcher(mPage, "_"));
	}
	
	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		// inputView is null until onCreateView runs, and setMenuVisibility can be called earlier,
		// so the keyboard is left alone in that case.
		if (inputView != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!isVisible) {
				// Only hiding is handled: becoming visible does not bring the keyboard up.
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}		
	}
}
