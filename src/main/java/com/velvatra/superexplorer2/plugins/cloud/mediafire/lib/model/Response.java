/*
 * Model of a service reply with one field per possible part; apart from setResults, no code here
 * assigns them, so any part not filled from outside stays null. isSuccessful compares the result
 * text with Success, and callers pick the getter that matches their request.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

import java.text.SimpleDateFormat;
import java.util.Collection;

public class Response {

	/**
	 * Package-private so that File, Folder and SearchResult parse their created text with this one
	 * shared format.
	 */
	static final SimpleDateFormat DATE = new SimpleDateFormat(
			"yyy-MM-dd HH:mm:ss");

	private DoUpload doupload;
	private String message;
	private String folder_key;
	private String upload_key;
	private UserInfo user_info;
	private FolderContent folder_content;
	private String result;
	private String session_token;
	private String new_quickkeys[];
	private Link[] links;

	private Collection<SearchResult> results;

	public Collection<SearchResult> getSearchResults() {
		return results;
	}

	public void setResults(Collection<SearchResult> results) {
		this.results = results;
	}

	public String getMessage() {
		return message;
	}

	public String getFolderKey() {
		return folder_key;
	}

	public String getUploadKey() {
		return upload_key;
	}

	public Link[] getLinks() {
		return links;
	}

	public FolderContent getFolderContent() {
		return folder_content;
	}

	/**
	 * Returns only the first entry; a null or empty array throws.
	 */
	public String getNewQuickKeys() {
		return new_quickkeys[0];
	}


	public static final String RESULT_SUCCESS = "Success";

	public static String getResultSuccess() {
		return RESULT_SUCCESS;
	}

	public UserInfo getUserInfo() {
		return user_info;
	}

	/**
	 * @return the sessionToken
	 */
	public String getSessionToken() {
		return session_token;
	}

	/**
	 * @return the doUpload
	 */
	public DoUpload getDoupload() {
		return doupload;
	}

	public String getResult() {
		return result;
	}

	public boolean isSuccessful() {
		return RESULT_SUCCESS.equals(result);
	}
}
