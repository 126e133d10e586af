/*
 * Covers the search text before the first pipe, the three _msearch routes, background
 * Execute/UpdateProgress/Cancel sessions and the syntax error answer, over six documents in
 * j9-search. Sessions are keyed by id. Background runs keep their results in temp indices named
 * tempindex_*_<id>_*, which the tests poll through _cat/indices to see that a run has started and
 * that its indices are gone after Cancel. Waits use short sleeps with bounded retry loops.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The search text before the first pipe, its routes, streaming sessions and the syntax error answer (issue 9). */
class SearchSessionJobsTest {

	private static final String SEARCH = "/netforest/j9-search/_msearch";

	@BeforeAll
	static void indexLogs() {
		TestNode.call("PUT", "/j9-search", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"}}}}");
		// The "old" document's timestamp is below the request's range start of 1690000000000, so
		// it never matches, even with status 500.
		TestNode.index("j9-search", "", "{\"@timestamp\":1700000000001,\"host\":\"web-1\",\"message\":\"GET /a\",\"status\":200}",
				"{\"@timestamp\":1700000000002,\"host\":\"web-2\",\"message\":\"POST /b\",\"status\":404}",
				"{\"@timestamp\":1700000000003,\"host\":\"web-3\",\"message\":\"error /c\",\"status\":500}",
				"{\"@timestamp\":1700000000004,\"host\":\"web-4\",\"message\":\"PUT /d\",\"status\":201}",
				"{\"@timestamp\":1700000000005,\"host\":\"web-5\",\"message\":\"PUT /e\",\"status\":202}",
				"{\"@timestamp\":1600000000000,\"host\":\"old\",\"message\":\"GET /old\",\"status\":500}");
	}

	/**
	 * Package-private so RexEvalWhereJobsTest can reuse it. It first asserts a
	 * MultiSearchResponse, then collects one value per row in row order, null where the field is
	 * missing.
	 */
	static List<Object> field(TestNode.Response r, String field) {
		assertEquals("MultiSearchResponse", TestNode.json(r).get("SearchResponseCode"), r.body());
		List<Object> values = new ArrayList<>();
		TestNode.rows(r).forEach(row -> values.add(row.get(field)));
		return values;
	}

	private static JSONObject part(TestNode.Response r, String key) {
		return (JSONObject) TestNode.json(r).get(key);
	}

	private static String tempIndices(String id) {
		// h=index prints only the matching index names, so the trimmed body is "" when none exist.
		return TestNode.call("GET", "/_cat/indices/tempindex_*_" + id + "_*?h=index", null).body().trim();
	}

	@Test
	void searchTextIsTheQueryWithinTheTimeRangeOnEveryRoute() {
		// The backslash escapes "/" in the query string. The query matches web-3 by status and
		// web-1 by its /a path.
		String query = "status:500 OR message:\\/a";
		assertEquals(List.of("web-3", "web-1"), field(TestNode.search(SEARCH, query, "j9-route1", "ExecuteSync"), "host"));
		// With no index in the path, the index goes into the msearch header line, which the body
		// otherwise leaves as "{}".
		assertEquals(List.of("web-3", "web-1"), field(TestNode.call("POST", "/netforest/_msearch",
				TestNode.body(query, "j9-route2", "ExecuteSync", 1000, "").replace("{}\n", "{\"index\":\"j9-search\"}\n")), "host"));
		assertEquals(List.of("web-3", "web-1"), field(TestNode.call("POST", "/netforest/j9-search/_msearch/job",
				TestNode.body(query, "j9-route3", "ExecuteSync", 1000, "")), "host"));
		// An ExecuteSync run leaves no temp index behind.
		assertEquals("", tempIndices("j9-route1"));
	}

	@Test
	void executeRunsInTheBackgroundAndUpdateProgressPagesThroughTheResult() throws Exception {
		String query = "* | where status < 500";
		// Execute answers at once with Processing and no rows while the search goes on in the
		// background.
		TestNode.Response r = TestNode.call("POST", SEARCH, TestNode.body(query, "j9-pages", "Execute", 1000, ""));
		assertEquals("Processing", part(r, "QueryCtx").get("QueryStatus"), r.body());
		assertEquals(List.of(), TestNode.rows(r));
		while (tempIndices("j9-pages").isEmpty())
			Thread.sleep(100);
		// sendDoc false asks for status only, so the polls below must return no rows.
		String statusOnly = ",\"ui_display_win\":{\"sendDoc\":false,\"page_num\":0,\"page_size\":2}";
		for (int i = 0; i < 60 && !"Completed".equals(part(r, "QueryCtx").get("QueryStatus")); i++) {
			Thread.sleep(500);
			r = TestNode.call("POST", SEARCH, TestNode.body(query, "j9-pages", "UpdateProgress", 1000, statusOnly));
			assertEquals(List.of(), TestNode.rows(r));
		}
		// Four in-range rows have status below 500: web-1, web-2, web-4 and web-5.
		assertEquals("4", part(r, "Stats").get("matchedCount"), r.body());
		// Newest first, the rows are web-5, web-4, web-2, web-1. Page 1 of size 2 is therefore the
		// second pair, which shows page_num counts from 0.
		r = TestNode.call("POST", SEARCH, TestNode.body(query, "j9-pages", "UpdateProgress", 1000,
				",\"ui_display_win\":{\"sendDoc\":true,\"page_num\":1,\"page_size\":2}"));
		assertEquals(List.of("web-2", "web-1"), field(r, "host"));

		// A Cancel after completion still answers Cancelled and removes the session's temp
		// indices.
		r = TestNode.call("POST", SEARCH, TestNode.body(query, "j9-pages", "Cancel", 1000, ""));
		assertEquals("Cancelled", part(r, "QueryCtx").get("QueryStatus"), r.body());
		assertEquals("", tempIndices("j9-pages"));
	}

	@Test
	void cancelStopsARunningSearchAndDeletesItsTempIndices() throws Exception {
		String query = "* | where status > 0";
		// A page size of 1 makes the run go row by row, so the cancel can land before all five
		// matching rows are processed.
		TestNode.call("POST", SEARCH, TestNode.body(query, "j9-cancel", "Execute", 1, ""));
		while (tempIndices("j9-cancel").isEmpty())
			Thread.sleep(50);
		TestNode.Response r = TestNode.call("POST", SEARCH, TestNode.body(query, "j9-cancel", "Cancel", 1, ""));
		assertEquals("Cancelled", part(r, "QueryCtx").get("QueryStatus"), r.body());
		assertTrue(Long.parseLong((String) part(r, "Stats").get("processedCount")) < 5, r.body());
		// Waits up to about 30 s for the temp indices to go, then pauses 2 s more and checks that
		// none has reappeared.
		for (int i = 0; i < 60 && !tempIndices("j9-cancel").isEmpty(); i++)
			Thread.sleep(500);
		Thread.sleep(2000);
		assertEquals("", tempIndices("j9-cancel"));
	}

	@Test
	void syntaxErrorAnswersWithTheCollectedMessage() {
		// rex without "=" fails to parse; the answer is HTTP 500 with the parser's message.
		TestNode.Response r = TestNode.search(SEARCH, "* | rex f \"(x)\" message", "j9-syntax", "ExecuteSync");
		assertEquals(500, r.status(), r.body());
		assertEquals("NFException", TestNode.json(r).get("SearchResponseCode"));
		// The reason sits one level down, under caused_by.
		JSONObject cause = (JSONObject) ((JSONObject) part(r, "NFSearchException").get("caused_by")).get("NFSearchException");
		String reason = (String) cause.get("reason");
		assertTrue(reason.startsWith("[missing '=' at '\"(x)\"' ,at line no: 1 and at char no: 10."), reason);
		assertTrue(reason.contains("Syntax for rex is"), reason);
	}

	@Test
	void pagingKeepsTheRowsThatShareTheLastTimestampOfAWindow() {
		TestNode.call("PUT", "/j21-ties", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"}}}}");
		TestNode.index("j21-ties", "", "{\"@timestamp\":1700000000001,\"host\":\"a\"}", "{\"@timestamp\":1700000000002,\"host\":\"b\"}",
				"{\"@timestamp\":1700000000002,\"host\":\"c\"}", "{\"@timestamp\":1700000000003,\"host\":\"d\"}");
		// b and c share a timestamp. With a page size of 2, the tie falls across a page boundary,
		// yet both must come back; sorting ignores the order of the tied rows.
		TestNode.Response r = TestNode.call("POST", "/netforest/j21-ties/_msearch", TestNode.body("*", "j21-ties", "ExecuteSync", 2, ""));
		List<Object> hosts = field(r, "host");
		hosts.sort(null);
		assertEquals(List.of("a", "b", "c", "d"), hosts);
	}

	@Test
	void eachRequestTakesItsOwnWindowAndACancelOfAnUnknownIdAnswersCancelled() throws Exception {
		String query = "* | where status < 300";
		TestNode.call("POST", SEARCH, TestNode.body(query, "j16-win", "Execute", 1000, ""));
		while (tempIndices("j16-win").isEmpty())
			Thread.sleep(100);
		String statusOnly = ",\"ui_display_win\":{\"sendDoc\":false,\"page_num\":0,\"page_size\":2}";
		TestNode.Response r = TestNode.call("POST", SEARCH, TestNode.body(query, "j16-win", "UpdateProgress", 1000, statusOnly));
		// Polls the status-only window until the run completes, up to 60 rounds.
		for (int i = 0; i < 60 && !"Completed".equals(part(r, "QueryCtx").get("QueryStatus")); i++) {
			Thread.sleep(500);
			r = TestNode.call("POST", SEARCH, TestNode.body(query, "j16-win", "UpdateProgress", 1000, statusOnly));
		}
		// A request without ui_display_win gets the default window, not the one of the request before.
		assertEquals(List.of("web-5", "web-4", "web-1"), field(TestNode.search(SEARCH, query, "j16-win", "UpdateProgress"), "host"));
		// Before this, the UpdateProgress without ui_display_win returned all three rows below
		// status 300 (web-5, web-4, web-1), not the 2-row page used by the polls. This ends that
		// session.
		TestNode.search(SEARCH, query, "j16-win", "Cancel");

		// Cancelling an id that never ran still answers 200 and Cancelled.
		r = TestNode.search(SEARCH, query, "j47-none", "Cancel");
		assertEquals(200, r.status(), r.body());
		assertEquals("Cancelled", part(r, "QueryCtx").get("QueryStatus"), r.body());
	}

	/**
	 * First, a body without script_fields must still run.
	 */
	@Test
	void searchFiltersOfTheBodyAreHandledWhateverTheirNumber() {
		// Without script_fields.
		assertEquals(List.of("web-3"), field(TestNode.call("POST", SEARCH,
				TestNode.body("status:500", "j31-noscript", "ExecuteSync", 1000, "").replace(",\"script_fields\":{}", "")), "host"));
		// Several script filters are dropped, as one is.
		String scripts = ",{\"script\":{\"script\":{\"source\":\"true\"}}},{\"script\":{\"script\":{\"source\":\"true\"}}}";
		// A match_all is inserted before the range filter and two script filters are appended
		// after it. The hits must equal those of the plain status:500 search.
		assertEquals(List.of("web-3"), field(TestNode.call("POST", SEARCH, TestNode.body("status:500", "j41-scripts", "ExecuteSync", 1000, "")
				.replace("},{\"range\"", "},{\"match_all\":{}},{\"range\"").replace("}}}]}}", "}}}" + scripts + "]}}")), "host"));
		// Kibana's must_not filters act on the rows the pipe puts out, however many there are: the stats row has no
		// message, so all five documents are counted.
		String mustNot = "\"must_not\":[{\"match_phrase\":{\"message\":\"GET\"}},{\"match_phrase\":{\"message\":\"PUT\"}}],";
		// The count is 5 rather than 6 because the "old" document lies outside the time range.
		assertEquals(List.of(5L), field(TestNode.call("POST", SEARCH, TestNode.body("* | stats count(status)", "j27-mustnot", "ExecuteSync", 1000, "")
				.replace("{\"bool\":{", "{\"bool\":{" + mustNot)), "count_status"));
	}
}
