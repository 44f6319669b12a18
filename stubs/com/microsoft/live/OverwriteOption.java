// Stand-in for the Live SDK for Android, not the real one: what an upload does when the name is
// taken (the "overwrite" query parameter).
package com.microsoft.live;

public enum OverwriteOption {
	Overwrite("true"),
	DoNotOverwrite("false");

	final String queryValue;

	OverwriteOption(String queryValue) {
		this.queryValue = queryValue;
	}
}
