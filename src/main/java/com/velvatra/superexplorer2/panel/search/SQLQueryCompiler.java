/*
 * Turns a search query into a SQL condition on one column, using LIKE with % and _ as wildcards.
 */
package com.velvatra.superexplorer2.panel.search;

public class SQLQueryCompiler extends QueryCompiler {
	private String column;

	public SQLQueryCompiler(String column) {
		this.column = column;
	}

	@Override
	protected void appendNegation(StringBuilder out, String query) {
		if (out.length() > 0) {
			out.append(" AND ");
		}
		out.append(column).append(" NOT LIKE '").append(query).append("'");
	}

	@Override
	protected void appendOR(StringBuilder out, String query, boolean more) {
		// For query "foo" and column name, the input arrives as %foo% and yields name LIKE '%foo%'
		// AND name NOT LIKE '%foo%%/%'.
		out.append(column).append(" LIKE '").append(query).append('\'');
		// Unless everything is matched, exclude entries nested below a match
		if (!query.equals("%")) {
			out.append(" AND ").append(column).append(" NOT LIKE '").append(query).append("%/%'");
		}
		if (more) {
			out.append(" OR ");
		}
	}

	@Override
	protected String getAnyWildcard() {
		return "%";
	}

	@Override
	protected String getOneWildcard() {
		return "_";
	}

	@Override
	protected String tidyQuery(String query) {
		// Doubles single quotes so they stay inside the quoted literals, e.g. it's becomes it''s.
		return super.tidyQuery(query).replaceAll("\'", "\'\'");
	}
}
