/*
 * Compiles a query to bare text: wildcards turn into empty strings, and alternatives and negations
 * are appended with no separator or marker.
 */
package com.velvatra.superexplorer2.panel.search;

public class PlainQueryCompiler extends QueryCompiler {
	@Override
	protected void appendNegation(StringBuilder out, String query) {
		out.append(query);
	}

	@Override
	protected void appendOR(StringBuilder out, String query, boolean more) {
		out.append(query);
	}

	@Override
	protected String getAnyWildcard() {
		return "";
	}

	@Override
	protected String getOneWildcard() {
		return "";
	}
}
