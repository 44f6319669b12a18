// Stand-in for the Dropbox Android SDK 1.x, not the real one: told how much of an upload has
// been sent.
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
