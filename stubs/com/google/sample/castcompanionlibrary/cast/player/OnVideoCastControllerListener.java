// Stand-in for the Cast Companion Library, not the real one: user actions the activity passes to
// the cast controller.
package com.google.sample.castcompanionlibrary.cast.player;

import android.view.View;
import android.widget.SeekBar;

import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

public interface OnVideoCastControllerListener {

	/** The activity was recreated; the controller binds to the new one. */
	void onConfigurationChanged();

	void onPlayPauseClicked(View v) throws TransientNetworkDisconnectionException, NoConnectionException;

	/** Seeks the remote player to the bar's progress (milliseconds). */
	void onStopTrackingTouch(SeekBar seekBar);
}
