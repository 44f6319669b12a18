package com.velvatra.superexplorer2.plugins.cloud.copy.lib;

/**
 * Base endpoints. Paths are appended directly, so the leading slash comes from the path.
 */
public class CopyConst {

	/** Setting copy.base.url (e.g. http://127.0.0.1:8080): the API host, Copy's by default. */
	private static final String HOST = System.getProperty("copy.base.url", "https://api.copy.com");

	public static String USER = HOST + "/rest/user";

	public static String LIST = HOST + "/rest/meta";

	public static String FILES = HOST + "/rest/files";

	public static String THUMB = HOST + "/rest/thumbs";

}
