// Stand-in for the Live SDK for Android, not the real one: a download whose content is read from
// getStream.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {

	private final InputStream mStream;

	LiveDownloadOperation(InputStream stream) {
		mStream = stream;
	}

	/** The content; the caller closes it. */
	public InputStream getStream() {
		return mStream;
	}
}
