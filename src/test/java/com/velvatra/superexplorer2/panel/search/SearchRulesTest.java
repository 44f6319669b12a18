/*
 * Checks the search rules without a panel. The regex compiler is run against single names, and the
 * SQL compiler is checked for the same query language. It also tests criteria combining size,
 * folder and date, the month windows of DateCriterion, and deleting from the suggestions table.
 * The helpers finds and file supply a compiled pattern and a bare SEFile for each case.
 */
package com.velvatra.superexplorer2.panel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvatra.superexplorer2.Constants;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.Suggestion;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.CriterionType;
import com.velvatra.superexplorer2.filesystem.search.DateCriterion;
import com.velvatra.superexplorer2.filesystem.search.DirectoryCriterion;
import com.velvatra.superexplorer2.filesystem.search.SizeCriterion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules searches rest on: the query language and the criteria. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	/**
	 * Uses matches(), a whole-name match, so the compiled pattern itself must allow text around a
	 * plain word.
	 */
	static boolean finds(String query, String name) {
		return new RegexQueryCompiler().compilePattern(query).matcher(name).matches();
	}

	/**
	 * Only the path, size and timestamp are set, which is all the size, folder and date criteria
	 * read.
	 */
	static SEFile file(String path, long size, long timestamp) {
		return new SEFile().setPath(path).setSize(size).setTimestamp(timestamp);
	}

	@Test
	public void regexQueriesHandleWordsWildcardsAlternativesNegationsAndSpecialCharacters() {
		// Upper-case "Report" still finds the lower-case name.
		assertTrue(finds("Report", "annual-report.txt"));
		// Words must appear in order: "ann txt" fits annual-report.txt, but "txt ann" does not,
		// because txt comes after ann in the name.
		assertTrue(finds("ann txt", "annual-report.txt"));
		assertFalse(finds("txt ann", "annual-report.txt"));
		assertTrue(finds("*.jpg | *.png", "a.png"));
		assertFalse(finds("*.jpg | *.png", "a.gif"));
		assertTrue(finds("c?t", "cat"));
		assertFalse(finds("c?t", "cart"));
		// each "?" stands for exactly one symbol
		assertTrue(finds("c??t", "coat"));
		// "c??t" needs exactly four characters, and cat has only three.
		assertFalse(finds("c??t", "cat"));
		// a term after "-" excludes the names holding it, alone or after a query
		assertFalse(finds("report -annual", "annual-report.txt"));
		assertTrue(finds("report -annual", "weekly-report.txt"));
		assertTrue(finds("-annual", "weekly-report.txt"));
		assertFalse(finds("-annual", "annual-report.txt"));
		// regex characters in a query are literal
		assertTrue(finds("a+b (1).txt", "a+b (1).txt"));
		// The dot is literal, so "a.b" does not match axb.
		assertFalse(finds("a.b", "axb"));
	}

	@Test
	public void sqlQueriesQuoteAndPairAlternatives() {
		// The apostrophe is doubled, as SQL requires. The NOT LIKE '%…%%/%' rejects paths where
		// the match is followed by a later slash, which keeps matches to the file-name part.
		assertEquals("_data LIKE '%it''s%' AND _data NOT LIKE '%it''s%%/%'", new SQLQueryCompiler("_data").compile("it's"));
		// "*.jpg" becomes %.jpg with no trailing %, the two alternatives are joined with OR, and a
		// bare "*" becomes '%' with no folder guard.
		assertEquals("_data LIKE '%.jpg' AND _data NOT LIKE '%.jpg%/%' OR _data LIKE '%'",
				new SQLQueryCompiler("_data").compile("*.jpg | *"));
		// The negated term adds a plain NOT LIKE '%b%' with no folder guard, so a b anywhere in
		// the path excludes the row.
		assertEquals("_data LIKE '%a%' AND _data NOT LIKE '%a%%/%' AND _data NOT LIKE '%b%'",
				new SQLQueryCompiler("_data").compile("a -b"));
	}

	@Test
	public void criteriaKeepOnePerTypeAndMatchSizeDateAndFolder() {
		long now = System.currentTimeMillis();
		Criteria criteria = new Criteria();
		criteria.enable(SizeCriterion.TINY);
		// Enabling SMALL after TINY replaces it, because only one criterion per type is kept.
		criteria.enable(SizeCriterion.SMALL);
		assertTrue(criteria.isEnabled(SizeCriterion.SMALL) && !criteria.isEnabled(SizeCriterion.TINY));
		// Small begins at 10 × 1024 = 10240 bytes, so 10240 passes and 10239 fails.
		assertTrue(criteria.matches(file("/s/a", 10 * 1024, now)));
		assertFalse(criteria.matches(file("/s/a", 10 * 1024 - 1, now)));
		criteria.enable(new DirectoryCriterion(new SEFile().setPath("/s/in")));
		assertTrue(criteria.matches(file("/s/in/deep/a", 20000, now)));
		assertFalse(criteria.matches(file("/s/out/a", 20000, now)));
		// a sibling folder whose name starts with the same letters is outside
		assertFalse(criteria.matches(file("/s/inside/a", 20000, now)));
		// Removes the size criterion by its type; the folder criterion stays enabled.
		criteria.disable(CriterionType.SIZE);
		criteria.enable(DateCriterion.THIS_YEAR);
		assertTrue(criteria.matches(file("/s/in/a", 0, now)));
		// 400 days back is outside this year whatever today's date, since a year has at most 366
		// days.
		assertFalse(criteria.matches(file("/s/in/a", 0, now - 400L * 24 * 3600 * 1000)));
	}

	@Test
	public void monthWindowsStartOnTheFirstAndSpanAMonth() {
		// Midnight on the first of the current month, in the default time zone, is the expected
		// start of the month windows.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 0);
		first.set(Calendar.MINUTE, 0);
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		long start = first.getTimeInMillis();
		assertEquals(start, DateCriterion.THIS_MONTH.getLowerBound());
		assertEquals(start + Constants.MONTH(), DateCriterion.THIS_MONTH.getUpperBound());
		assertEquals(start, DateCriterion.PREVIOUS_MONTH.getUpperBound());
		assertTrue(DateCriterion.THIS_MONTH.meets(file("/a", 0, start)));
		// The start of this month is in THIS_MONTH but not in PREVIOUS_MONTH, so PREVIOUS_MONTH's
		// upper bound is exclusive. One hour earlier falls in the previous month.
		assertFalse(DateCriterion.PREVIOUS_MONTH.meets(file("/a", 0, start)));
		assertTrue(DateCriterion.PREVIOUS_MONTH.meets(file("/a", 0, start - 3600 * 1000)));
		assertTrue(DateCriterion.TODAY.meets(file("/a", 0, System.currentTimeMillis())));
		// The current time counts as today and never as yesterday.
		assertFalse(DateCriterion.YESTERDAY.meets(file("/a", 0, System.currentTimeMillis())));
	}

	/** Suggestions are deleted by their fields; one with no id and no fields matches no row. */
	@Test
	public void deletingAnEmptySuggestionRemovesNothing() {
		SearchSuggestionsTable table = (SearchSuggestionsTable) SEDatabase.getInstance().getTable("search_suggestions");
		// Two rows with distinct values, so the later count checks show exactly which rows each
		// delete removed.
		table.insert(new Suggestion().setValue("holiday").setCounter(2), false);
		table.insert(new Suggestion().setValue("invoice").setCounter(1), false);
		assertEquals(0, table.delete(new Suggestion(), false));
		assertEquals(2, table.count());
		// Matching on the value alone deletes the holiday row and leaves the invoice row.
		assertEquals(1, table.delete(new Suggestion().setValue("holiday"), false));
		assertEquals(1, table.count());
	}
}
