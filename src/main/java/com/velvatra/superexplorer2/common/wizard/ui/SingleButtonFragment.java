/*
 * Provides an idle view made of one button whose label comes from the "message" argument and whose
 * clicks go to the subclass's onClick. Loading the idle view needs no work, and reset only turns
 * off the progress display through showProgress(false).
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvatra.superexplorer2.R;

/**
 * Wizard fragment that displays a single button; subclasses handle its clicks.
 */
public abstract class SingleButtonFragment extends CustomWizardFragment implements View.OnClickListener {    

    @Override
    public View onCreateIdleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_launch_button, container, false);
        Button button = (Button) rootView.findViewById(R.id.button);
        // The fragment itself is the click listener, so each concrete subclass supplies onClick.
        button.setOnClickListener(this);
        
        // getArguments must be set; if "message" is missing, getString returns null and the button
        // shows no text.
        button.setText(getArguments().getString(
        		"message"));
        
        return rootView;
    }
        
    @Override
    public void loadIdleView(Bundle savedInstanceState) {
	}
    
    @Override
    public void reset() {
        showProgress(false);
    }
}
