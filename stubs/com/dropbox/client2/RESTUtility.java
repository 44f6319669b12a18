// Stand-in for the Dropbox Android SDK 1.x, not the real one: URL building and the date format of
// the v1 API.
package com.dropbox.client2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RESTUtility {

	/** v1 dates, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZZZ";

	private RESTUtility() {
	}

	/** Null when the text is not a v1 date. */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * host (https when it names no scheme) + "/" + apiVersion + target, each path segment of target
	 * encoded, then params (name, value pairs; pairs with a null value are left out) as the query.
	 */
	public static String buildURL(String host, int apiVersion, String target, String[] params) {
		if (!target.startsWith("/")) {
			target = "/" + target;
		}
		StringBuilder url = new StringBuilder();
		url.append(host.contains("://") ? host : "https://" + host);
		url.append('/').append(apiVersion);
		for (String segment : target.substring(1).split("/", -1)) {
			url.append('/').append(encode(segment));
		}
		String query = urlencode(params);
		if (query.length() > 0) {
			url.append('?').append(query);
		}
		return url.toString();
	}

	static String urlencode(String[] params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					if (query.length() > 0) {
						query.append('&');
					}
					query.append(encode(params[i])).append('=').append(encode(params[i + 1]));
				}
			}
		}
		return query.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
