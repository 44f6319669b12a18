// Stand-in for the Cast Companion Library, not the real one: the retained, view-less fragment
// that plays media on the cast device for an IVideoCastController activity. No device is ever
// connected, so a play or seek request sends the activity back to local playback.
package com.google.sample.castcompanionlibrary.cast.player;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

public class VideoCastControllerFragment extends Fragment implements OnVideoCastControllerListener {

	private IVideoCastController mCastController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof IVideoCastController) {
			mCastController = (IVideoCastController) context;
		}
	}

	@Override
	public void onDetach() {
		mCastController = null;
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged() {
		if (getActivity() instanceof IVideoCastController) {
			mCastController = (IVideoCastController) getActivity();
			VideoCastManager manager = VideoCastManager.getInstance();
			if (manager != null) {
				mCastController.setPlaybackStatus(manager.getPlaybackStatus());
			}
		}
	}

	/**
	 * Loads the media described by the bundle on the cast device and starts it at position (ms)
	 * when autoPlay is set.
	 */
	public void play(Bundle media, boolean autoPlay, int position) {
		if (!isConnected()) {
			backToLocal();
		}
	}

	@Override
	public void onPlayPauseClicked(View v) throws TransientNetworkDisconnectionException, NoConnectionException {
		if (!isConnected()) {
			throw new NoConnectionException();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!isConnected()) {
			backToLocal();
		}
	}

	private static boolean isConnected() {
		VideoCastManager manager = VideoCastManager.getInstance();
		return manager != null && manager.isConnected();
	}

	/** Without a session the activity goes back to local playback. */
	private void backToLocal() {
		if (mCastController != null) {
			mCastController.showLoading(false);
			mCastController.closeActivity();
		}
	}
}
