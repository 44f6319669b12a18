package com.velvatra.superexplorer2.plugins.cloud.box.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601DateParser {

	/**
	 * Shared formatter; SimpleDateFormat is not thread safe.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

	/**
	 * Given a string representation of a date, returns a Date object.
	 * 
	 * @param input
	 *            A string representation of a date.
	 * @return The Date object for the string.
	 * @throws ParseException
	 */
	public static Date parse(final String input) throws ParseException {
		// The trailing 'Z' or offset is rewritten into the GMT form that
		// SimpleDateFormat's 'z' pattern accepts.
		String date;
		// Example: "2013-05-01T10:20:30Z" becomes "2013-05-01T10:20:30GMT-00:00".
		if (input.endsWith("Z")) {
			date = input.substring(0, input.length() - 1) + "GMT-00:00";
		} else {
			// Otherwise the last six characters must be an offset: "2013-05-01T10:20:30-07:00"
			// becomes "...30GMT-07:00". Input shorter than six characters throws
			// StringIndexOutOfBoundsException.
			date = input.substring(0, input.length() - 6) + "GMT" + input.substring(input.length() - 6, input.length());
		}

		final Date fd = df.parse(date);
		return fd;
	}

	/**
	 * Parses a string to a date, silently returns null if it cannot be parsed.
	 * 
	 * @param input
	 *            A string to convert to a Date.
	 * @return A date.
	 */
	public static Date parseSilently(final String input) {
		// Null, empty and unparseable input all give null.
		Date d = null;
		try {
			if (input != null && input.length() != 0) {
				d = ISO8601DateParser.parse(input);
			}
		} catch (ParseException pe) {
		}

		return d;
	}

	/**
	 * Given a Date, return an ISO8601 string representation of that Date in
	 * UTC.
	 * 
	 * @param date
	 *            A date.
	 * @return A string representation of that Date in UTC.
	 */
	public static String toString(final Date date) {
		final TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		// With the UTC zone the 'z' field prints "UTC", e.g. "2013-05-01T10:20:30UTC", which the
		// next step turns into "...30+00:00".
		String output = df.format(date);

		// "UTC" is written as a numeric offset
		output = output.replaceAll("UTC", "+00:00");
		return output;
	}
}
