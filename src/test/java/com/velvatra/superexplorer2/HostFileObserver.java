package com.velvatra.superexplorer2;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.IOException;

/**
 * The host's FileObserver as Android's: watching a path that does not exist (a media collection's
 * virtual folder) watches nothing, where Robolectric's shadow throws the watch service's error.
 */
@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {

	@Override
	@Implementation
	protected synchronized void startWatching() throws IOException {
		try {
			super.startWatching();
		} catch (IOException e) {
			// inotify_add_watch fails quietly on a device
		}
	}
}
