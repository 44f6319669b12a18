package com.velvatra.superexplorer2.panel.search;

import java.util.regex.Pattern;

public class RegexQueryCompiler extends QueryCompiler {
	/**
	 * "*", "?" and "|" are left out because they carry query meaning.
	 */
	private Pattern specialCharPattern = Pattern.compile("[\\\\\\^\\$\\.\\+\\(\\)\\[\\{]");

	@Override
	protected void appendNegation(StringBuilder out, String query) {
		// Negations are emitted as a negative lookahead over the whole name, in front of the query
		if (out.length() == 0) {
			out.append(".*");
		}
		out.insert(0, "(?!" + query + "$)");
	}

	@Override
	protected void appendOR(StringBuilder out, String query, boolean more) {
		out.append(query);
		// "|" goes only between alternatives, never after the last one.
		if (more) {
			out.append("|");
		}
	}

	@Override
	protected String getAnyWildcard() {
		return ".*";
	}

	@Override
	protected String getOneWildcard() {
		return ".";
	}

	@Override
	protected String addWildcardsIfNeeded(String in) {
		// Escaping runs before wildcard expansion so the inserted "." is not escaped.
		return super.addWildcardsIfNeeded(escape(in));
	}

	private String escape(String in) {
		// Prefix every special character with a backslash
		return specialCharPattern.matcher(in).replaceAll("\\\\$0");
	}

	public Pattern compilePattern(String query) {
		return Pattern.compile(compile(query), Pattern.CASE_INSENSITIVE);
	}
}
