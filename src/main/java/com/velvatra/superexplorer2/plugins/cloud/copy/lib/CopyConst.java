package com.velvatra.superexplorer2.plugins.cloud.copy.lib;

/**
 * Base endpoints. Paths are appended directly, so the leading slash comes from the path.
 */
public class CopyConst {

	public static String USER = "https://api.copy.com/rest/user";

	public static String LIST = "https://api.copy.com/rest/meta";

	public static String FILES = "https://api.copy.com/rest/files";

	public static String THUMB = "https://api.copy.com/rest/thumbs";

}
