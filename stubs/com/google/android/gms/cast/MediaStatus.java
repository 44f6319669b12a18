// Stand-in for Google Play services cast (play-services-cast), not the real library: the player
// state constants.
package com.google.android.gms.cast;

public final class MediaStatus {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	private MediaStatus() {
	}
}
