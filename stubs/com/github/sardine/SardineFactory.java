// Stand-in replacing sardine's SardineFactory, not the real one: the served sardine 5.12 has no
// begin(HttpClientBuilder...), so these build SardineImpl from the caller's client builder
// (httpclient relocated to ch.boye.httpclientandroidlib).
package com.github.sardine;

import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

import com.github.sardine.impl.SardineImpl;

public final class SardineFactory {

	private SardineFactory() {
	}

	public static Sardine begin(HttpClientBuilder builder) {
		return new SardineImpl(builder);
	}

	public static Sardine begin(HttpClientBuilder builder, String username, String password) {
		return new SardineImpl(builder, username, password);
	}
}
