// Stand-in for the Cast Companion Library, not the real one. No cast device is ever found or
// connected: consumers are told that no device is available, remote queries throw
// NoConnectionException and the playback status stays idle.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {

	private static VideoCastManager sInstance;

	private final Context mContext;
	private final String mApplicationId;
	private final Class<?> mTargetActivity;
	private final String mDataNamespace;
	private final Set<VideoCastConsumerImpl> mConsumers = new CopyOnWriteArraySet<>();
	private int mFeatures;
	private boolean mStopOnDisconnect;
	private Intent mNotificationIntent;

	private VideoCastManager(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
		mContext = context.getApplicationContext();
		mApplicationId = applicationId;
		mTargetActivity = targetActivity;
		mDataNamespace = dataNamespace;
	}

	/** Creates the single instance on the first call; later calls return it. */
	public static synchronized VideoCastManager initialize(Context context, String applicationId,
			Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager(context, applicationId, targetActivity, dataNamespace);
		}
		return sInstance;
	}

	/** The instance made by initialize, or null before it. */
	public static synchronized VideoCastManager getInstance() {
		return sInstance;
	}

	public void enableFeatures(int features) {
		mFeatures = features;
	}

	/** No route is ever found, so the button gets nothing to choose from. */
	public void addMediaRouterButton(View button) {
	}

	/** The new consumer learns at once that no cast device is available. */
	public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
		if (consumer != null && mConsumers.add(consumer)) {
			consumer.onCastAvailabilityChanged(false);
		}
	}

	public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
		mConsumers.remove(consumer);
	}

	public void setStopOnDisconnect(boolean stopOnDisconnect) {
		mStopOnDisconnect = stopOnDisconnect;
	}

	public void setNotificationIntent(Intent intent) {
		mNotificationIntent = intent;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return false;
	}

	public int getPlaybackStatus() {
		return MediaStatus.PLAYER_STATE_IDLE;
	}

	/** Volume keys change the cast device volume only while connected; never here, so not consumed. */
	public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeIncrement) {
		return false;
	}

	private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
		if (!isConnected()) {
			throw new NoConnectionException();
		}
	}
}
