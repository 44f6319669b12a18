/*
 * Binds a four-field remote-host form (server, port, name, path) to the wizard page's data bundle.
 * onCreateView fills each field from the bundle, and onViewCreated then adds text watchers that
 * write edits back and attaches hints from the page. On attach, the fragment gets the wizard model
 * from the hosting activity and registers as its listener, so data changes come back through
 * onPageDataChanged. Only port changes are pushed back into the form.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.PageTextWatcher;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.util.ResUtils;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.net.URI;

public class RemoteHostFragment extends WizardFragment implements ModelCallbacks {
	public MaterialEditText mServerView;
	protected MaterialEditText mPortView;
	protected MaterialEditText mNameView;
	protected MaterialEditText mPathView;
	private AbstractWizardModel mWizardModel;
	
	/**
	 * The page key travels in the arguments bundle under "key", so it survives the fragment being
	 * recreated.
	 */
	public static RemoteHostFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		RemoteHostFragment fragment = new RemoteHostFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_remote_host, container, false);
        mServerView = (MaterialEditText) rootView.findViewById(R.id.host_name);
        mServerView.setText(mPage.getData().getString("server"));
        mPortView = (MaterialEditText) rootView.findViewById(R.id.port);
        // Bundle.getInt returns 0 for a missing key, so a page without a stored port shows "0".
        mPortView.setText(String.valueOf(mPage.getData().getInt("port")));
        mNameView = (MaterialEditText) rootView.findViewById(R.id.name);
        mNameView.setText(mPage.getData().getString("name"));
        mPathView = (MaterialEditText) rootView.findViewById(R.id.path);
        mPathView.setText(mPage.getData().getString("path"));
        return rootView;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement ModelCallbacks, or this cast throws
		// ClassCastException.
		mWizardModel = ((ModelCallbacks)activity).onGetModel();
		mWizardModel.registerListener(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach, so the model stops calling a detached fragment.
		mWizardModel.unregisterListener(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Watchers are added here, after onCreateView has set the initial text, so that initial
        // fill is not written back to the page.
        mServerView.addTextChangedListener(new PageTextWatcher(mPage, "server"));
        mServerView.setAutoValidate(true);
        mServerView.addValidator(new METValidator(ResUtils.getString(R.string.server_name_is_not_valid)) {
			@Override
			public boolean isValid(CharSequence text, boolean isEmpty) {
				// Text is valid when URI.create accepts it; any exception counts as invalid. For
				// example, "my host" fails on the space, while "files.local" parses as a relative
				// URI and passes.
				boolean ret = false;
				try {
					URI.create(text.toString());
					ret = true;
				}
				catch(Exception e) {					
				}
				return ret;
			}
		});
        mPortView.addTextChangedListener(new PageTextWatcher(mPage, "port", true));
        mNameView.addTextChangedListener(new PageTextWatcher(mPage, "name"));
        mPathView.addTextChangedListener(new PageTextWatcher(mPage, "path"));
        // mPage must be a RemoteHostPage, since getHint is only reached through this cast.
        RemoteHostPage page = (RemoteHostPage)mPage;
        setHint(mServerView, page.getHint("server"));
        setHint(mPortView, page.getHint("port"));
        setHint(mNameView, page.getHint("name"));
        setHint(mPathView, page.getHint("path"));
	}
	
	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		// The views are null until onCreateView runs, so menu-visibility calls made before then do
		// nothing. When the page is hidden, the soft keyboard is closed.
		if (mServerView != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);			
			if (!isVisible) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onPageTreeChanged() {		
	}

	@Override
	public void onPageDataChanged(Page page, String key) {
		if (key == "port") {
			// A cleared field removes the port; the field then stays empty.
			if (!mPage.getData().containsKey("port"))
				return;
			// Comparing before setText avoids rewriting a field that already shows the stored
			// value. Calling setText would fire the port watcher again.
			String port = String.valueOf(mPage.getData().getInt("port"));
			if (!port.equals(mPortView.getText().toString()))
				mPortView.setText(port);
		}
	}

	@Override
	public AbstractWizardModel onGetModel() {		
		// Returns the model taken from the activity in onAttach.
		return mWizardModel;
	}
}
