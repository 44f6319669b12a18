/*
 * Constants for talking to the Box API: relative REST paths that follow the API base, the OAuth2
 * authorize and token endpoints, and String.format templates for URLs and request bodies. For
 * example, String.format(FOLDER_ITEMS, "0", 100, 200) gives
 * "/folders/0/items?limit=100&offset=200&fields=id,name,modified_at,size,parent,type".
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib;

public class BoxConst {

	public static final String API = "https://api.box.com/2.0";

	public static final String USERS = "/users/me";
	public static final String FOLDERS = "/folders";
	public static final String FILES = "/files";

	public static final String CLIENT_ID = "client_id";

	public static final String GRANT_TOKEN_URL = "https://www.box.com/api/oauth2/token";
	public static final String AUTH_URL = "https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s";
	/**
	 * Form bodies for the token endpoint: the first trades an authorization code and the second a
	 * refresh token. Both take the client id and secret as their last two arguments.
	 */
	public static final String GRANT_TOKEN_TEMPLATE = "grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s";
	public static final String REFRESH_TOKEN_TEMPLATE = "grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s";

	public static final String FOLDER_ITEMS = "/folders/%s/items?limit=%d&offset=%d&fields=id,name,modified_at,size,parent,type";
	public static final String SEARCH = "/search?query=%s&limit=%d&offset=%d";
	public static final String SHARED_LINK_TEMPLATE = "{\"shared_link\": {\"access\": \"open\"," + "\"permissions\": {\"can_download\": true}}}";

	public static final String UPLOAD_API = "https://upload.box.com/api/2.0";
	public static final String NAME_PARENT_TEMPLATE = "{\"name\":\"%s\", \"parent\": {\"id\": \"%s\"}}";
	public static final String NAME_TEMPLATE = "{\"name\":\"%s\"}";

	public static final String THUMBNAIL_TEMPLATE = "/thumbnail.png?max_width=%d&max_height=%d";
}
