package com.velvatra.superexplorer2.util;

import com.velvatra.superexplorer2.common.security.HostNameVerifier;
import com.velvatra.superexplorer2.common.security.SETrustStrategy;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.ssl.SSLContexts;

import javax.net.ssl.SSLContext;

/**
 * Shared HTTP client. TLS certificates go through SETrustStrategy (the user may accept an
 * untrusted chain) and host names through HostNameVerifier.
 */
public final class HttpClientHolder {
	private static HttpClient sClient;

	private HttpClientHolder() {
	}

	public static synchronized HttpClient getClient() {
		if (sClient == null) {
			sClient = createNew().build();
		}
		return sClient;
	}

	/**
	 * New builder with the app's TLS handling and a pooled connection manager.
	 */
	public static HttpClientBuilder createNew() {
		HttpClientBuilder builder = HttpClientBuilder.create()
				.useSystemProperties()
				.setMaxConnTotal(20)
				.setMaxConnPerRoute(10);
		try {
			SSLContext sslContext = SSLContexts.custom()
					.loadTrustMaterial(null, SETrustStrategy.getInstance())
					.build();
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext,
					HostNameVerifier.getInstance()));
		} catch (Exception e) {
			// keep the default TLS setup
			SELog.e(e);
		}
		return builder;
	}

	/**
	 * True for 2xx status codes.
	 */
	public static boolean isResponseSuccessful(HttpResponse response) {
		int code = response.getStatusLine().getStatusCode();
		return code >= 200 && code < 300;
	}
}
