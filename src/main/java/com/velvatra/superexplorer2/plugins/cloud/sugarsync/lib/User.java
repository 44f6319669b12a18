/*
 * Receives the account document fetched by getUser, holding the username, nickname, a nested Quota
 * and the text of several named references such as workspaces, sync folders and received shares.
 * getUser reads it non-strictly, so extra elements are skipped, but each declared element must
 * still appear.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class User {

	@Element
	private String username;
	@Element
	private String nickname;
	@Element
	private Quota quota;
	@Element
	private String workspaces;
	@Element
	private String syncfolders;
	@Element
	private String magicBriefcase;
	@Element
	private String webArchive;
	@Element
	private String mobilePhotos;
	@Element
	private String albums;
	@Element
	private String receivedShares;
	
	public User() {
		
	}

	public Quota getQuota() {
		return quota;
	}
	
	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public String getWorkspaces() {
		return workspaces;
	}

	public String getSyncfolders() {
		return syncfolders;
	}

	public String getMagicBriefcase() {
		return magicBriefcase;
	}

	public String getWebArchive() {
		return webArchive;
	}

	public String getMobilePhotos() {
		return mobilePhotos;
	}

	public String getAlbums() {
		return albums;
	}
	
	public String getReceivedShares() {
		return receivedShares;
	}
}
