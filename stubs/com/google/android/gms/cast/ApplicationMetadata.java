// Stand-in for Google Play services cast (play-services-cast), not the real library. Opaque: the
// app only receives it in cast callbacks, which never fire here.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

	private ApplicationMetadata() {
	}
}
