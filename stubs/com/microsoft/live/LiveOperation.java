// Stand-in for the Live SDK for Android, not the real one: a finished API call and its JSON reply.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	private JSONObject mResult;

	void setResult(JSONObject result) {
		mResult = result;
	}

	/** The reply; on a service error it holds an "error" object with "code" and "message". */
	public JSONObject getResult() {
		return mResult;
	}
}
