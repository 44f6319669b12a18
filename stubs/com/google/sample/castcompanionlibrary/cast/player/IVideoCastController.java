// Stand-in for the Cast Companion Library, not the real one: what the cast controller fragment
// drives in its activity.
package com.google.sample.castcompanionlibrary.cast.player;

import android.graphics.Bitmap;

public interface IVideoCastController {

	void setImage(Bitmap bitmap);

	void setLine1(String text);

	void setLine2(String text);

	void setPlaybackStatus(int state);

	void setStreamType(int streamType);

	void updateSeekbar(int position, int duration);

	void updateControllersStatus(boolean enabled);

	void showLoading(boolean visible);

	void closeActivity();

	void adjustControllersForLiveStream(boolean isLive);

	void updateClosedCaption(int status);

	void setOnVideoCastControllerChangedListener(OnVideoCastControllerListener listener);
}
