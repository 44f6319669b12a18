/*
 * Outer envelope whose only content is the nested reply object.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

public class ResponseWrapper {

	private Response response;
	
	public Response getResponse() {
		return response;
	}
}
