/*
 * Holds an access token string, the user reference returned with it, and its expiry time parsed
 * from the service's timestamp text. isValid compares that expiry with the current time, which
 * lets callers decide whether a new token must be requested.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccessToken {

	private String token;
	private String userURL;
	private Date expiration;
	
	public AccessToken(String token, String expiraciton, String userURL) {
		this.token = token;
		this.userURL = userURL;
		try {
			// A colon in a trailing offset is removed first, so "-05:30" becomes "-0530", the form
			// that the z pattern of TIME_FORMAT reads. A parse failure is only printed, and
			// expiration then stays null.
			this.expiration = new SimpleDateFormat(SugarSync.TIME_FORMAT).parse(expiraciton.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getToken() {
		return token;
	}

	public String getUserURL() {
		return userURL;
	}

	public Date getExpiration() {
		return expiration;
	}
	
	public boolean isValid() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(expiration);
		Calendar now = Calendar.getInstance(calendar.getTimeZone());
		// The token counts as valid only while the current instant is strictly before the expiry.
		// Date compares absolute instants, so the time zone taken from the calendar does not
		// change the result.
		return (now.getTime().compareTo(expiration) < 0);
	}
}
