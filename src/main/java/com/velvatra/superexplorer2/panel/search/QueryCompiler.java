package com.velvatra.superexplorer2.panel.search;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Take and compile search query
 *
 * Wildcards: "*" - Any number of any symbols, "?" - Single symbol. Query
 * string: "query1 query2" - query1 followed by query2, "query1 | query2" -
 * query1 or query2, "-query" - exclude results that match "query"
 */
public abstract class QueryCompiler {
	/**
	 * Runs of "*" or "|" collapse to one, e.g. "a**b" becomes "a*b".
	 */
	protected Pattern asteriskReplacePattern = Pattern.compile("\\*{2,}");
	protected Pattern pipeReplacePattern = Pattern.compile("\\|{2,}");
	protected Pattern whiteSpacePattern = Pattern.compile("\\s+");
	/**
	 * A "-" at the start or after whitespace marks an excluded term, and the match includes that
	 * whitespace. For example, "a -b" yields query "a" and negation "b".
	 */
	protected Pattern negationPattern = Pattern.compile("(^|\\s+)-[^\\s]+");
	protected Pattern alternativePattern = Pattern.compile("\\s*\\|\\s*");

	protected abstract void appendNegation(StringBuilder out, String query);

	protected abstract void appendOR(StringBuilder out, String query, boolean more);

	protected abstract String getAnyWildcard();

	protected abstract String getOneWildcard();

	public QueryCompiler() {
	}

	public String compile(String query) {
		query = tidyQuery(query);
		StringBuilder out = new StringBuilder();
		// Once any "|" is present, negations are not extracted and "-" stays literal in each
		// alternative.
		if (alternativePattern.matcher(query).find()) {
			/* Alternatives, joined by OR */
			String[] queries = alternativePattern.split(query);
			int count = queries.length;
			for (int i = 0; i < count; ++i) {
				appendOR(out, addWildcardsIfNeeded(queries[i]), i < count - 1);
			}
		} else {
			/* A single query, remove negations */
			List<String> negations = new ArrayList<String>();
			Matcher matcher = negationPattern.matcher(query);
			while (matcher.find()) {
				String negation = matcher.group();
				if (!Utils.isStringEmpty(negation)) {
					negations.add(negation.substring(negation.indexOf('-') + 1));
				}
			}
			// Removes every negation together with its leading whitespace.
			query = matcher.replaceAll("");
			/* Check one more time if there anything left in the query */
			if (!Utils.isStringEmpty(query)) {
				appendOR(out, addWildcardsIfNeeded(query), false);
			}
			for (int i = 0, s = negations.size(); i < s; ++i) {
				appendNegation(out, addWildcardsIfNeeded(negations.get(i)));
			}
		}

		SELog.i("Search query: ", out);
		return out.toString();
	}

	/**
	 * A term without wildcards is wrapped in the any-wildcard, and its inner spaces become it too:
	 * with ".*", "foo bar" gives ".*foo.*bar.*". Otherwise each run of "*" becomes a single
	 * wildcard and each "?" becomes one single-symbol wildcard.
	 */
	protected String addWildcardsIfNeeded(String in) {
		String any = getAnyWildcard();
		return containsWildcard(in) ? in.replaceAll("\\*+", any).replaceAll("\\?", getOneWildcard())
				: any + whiteSpacePattern.matcher(in).replaceAll(any) + any;
	}

	private boolean containsWildcard(String query) {
		return query.contains("*") || query.contains("?");
	}

	protected String tidyQuery(String query) {
		query = asteriskReplacePattern.matcher(query).replaceAll("*");
		return pipeReplacePattern.matcher(query).replaceAll("|");
	}
}
