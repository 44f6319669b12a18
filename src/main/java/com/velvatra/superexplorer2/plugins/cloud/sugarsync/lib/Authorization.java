/*
 * Receives the authorization response XML through Simple XML, keeping the expiration text and the
 * user reference that authorize turns into an AccessToken.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Authorization {

	@Element
	private String expiration;
	@Element
	private String user;
	
	public Authorization() {
		
	}

	public String getExpiration() {
		return expiration;
	}

	public String getUser() {
		return user;
	}
	
}
