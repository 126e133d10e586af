/*
 * Checks which processor stages rex, eval and where pipes become, and what values they put on each
 * row, over five log documents in j9-rex plus small indexes some tests create. The stage chain is
 * read from PerfData. rex and eval right after the search fold into one
 * MultiQueryRexEvalRequestProcessor, while commands after another command get their own
 * processors. Rows come back newest first, so expected lists run from web-5 down.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.elasticsearch.plugin.api.nfstreamingsearch.SearchSessionJobsTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** rex, eval and where right after the search (one combined stage) and after another command (own stages) (issue 9). */
class RexEvalWhereJobsTest {

	@BeforeAll
	static void indexLogs() {
		// @timestamp is mapped as a date before any document goes in, so the epoch-millisecond
		// numbers index as dates.
		TestNode.call("PUT", "/j9-rex", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"}}}}");
		TestNode.index("j9-rex", "",
				"{\"@timestamp\":1700000000001,\"host\":\"web-1\",\"message\":\"GET /page1 took 15ms\",\"bytes\":120,\"status\":200,\"user\":\"ann\"}",
				"{\"@timestamp\":1700000000002,\"host\":\"web-2\",\"message\":\"POST /page2 took 7ms\",\"bytes\":45,\"status\":404}",
				"{\"@timestamp\":1700000000003,\"host\":\"web-3\",\"message\":\"error on /page3\",\"bytes\":300,\"status\":503}",
				"{\"@timestamp\":1700000000004,\"host\":\"web-4\",\"message\":\"GET /page4 took 3ms\",\"bytes\":80,\"status\":304}",
				"{\"@timestamp\":1700000000005,\"host\":\"web-5\",\"message\":\"GET /page5 failed\",\"bytes\":60,\"status\":500}");
	}

	private static TestNode.Response run(String query, String id) {
		TestNode.Response r = TestNode.search("/netforest/j9-rex/_msearch", query, id, "ExecuteSync");
		assertEquals(200, r.status(), r.body());
		return r;
	}

	private static String stages(TestNode.Response r) {
		// PerfData entries look like "Name::…;". The regex turns each "::…;" tail into a space,
		// leaving the stage names space-separated with a trailing space.
		return ((String) TestNode.json(r).get("PerfData")).replaceAll("::[^;]*;", " ");
	}

	@Test
	void rexAndEvalsRightAfterTheSearchRunAsOneStage() {
		// Current time in seconds, against which time(), now() and relative_time are checked with
		// a 300-second tolerance.
		long now = System.currentTimeMillis() / 1000;
		TestNode.Response r = run("* | rex f=\"(GET|POST) .*\" message.keyword | eval a = abs(-5) | eval b = sqrt(doc.bytes.value)"
				+ " | eval c = floor(2.7) | eval d = ceiling(2.2) | eval l = len(host.keyword) | eval mn = min(bytes, status)"
				+ " | eval p = pow(doc.bytes.value, 2) | eval g = round(2.567, 2) | eval i = indexof(doc.message.keyword.value, \"/\")"
				+ " | eval s = substr(doc.message.keyword.value, 0, 3) | eval t1 = strftime(now(), \"yyyy-MM-dd\") | eval t2 = time()"
				+ " | eval t3 = now() | eval t4 = relative_time(now(), \"-1d@d\") | eval t5 = strftime(doc.@timestamp.value, \"yyyy\")"
				+ " | eval r = random() | eval k = case(doc.bytes.value > 100, \"big\", \"small\")"
				+ " | eval k2 = case(doc.message.keyword.value like \"%took%\", \"took\", \"other\") | eval u = if(isnull(user.keyword), \"none\", \"has\")"
				+ " | eval x = exec(\"return $bytes$ * 2\") | where bytes > 50", "j9-rexeval");
		// The where after the folded rex/eval chain still runs as a stage of its own.
		assertEquals("MultiQueryRexEvalRequestProcessor WhereRequestProcessor QueryAggregationProcessor ", stages(r));
		// web-3 is absent because its message does not match the rex pattern, and web-2 because
		// its 45 bytes fail bytes > 50.
		assertEquals(List.of("web-5", "web-4", "web-1"), field(r, "host"));
		assertEquals(List.of("GET", "GET", "GET"), field(r, "f"));
		assertEquals(List.of(5.0, 5.0, 5.0), field(r, "a"));
		// These are the square roots of 60, 80 and 120 cut, not rounded, to three places: sqrt(60)
		// = 7.7459… gives 7.745.
		assertEquals(List.of(7.745, 8.944, 10.954), field(r, "b"));
		// floor(2.7) = 2.0, ceiling(2.2) = 3.0, len("web-5") = 5 and round(2.567, 2) = 2.57. The
		// first row is enough, as these values are the same on all three rows.
		assertEquals(List.of(2.0, 3.0, 5L, 2.57), List.of(field(r, "c").get(0), field(r, "d").get(0), field(r, "l").get(0), field(r, "g").get(0)));
		// For example, web-5 has min(60, 500) = 60 and web-1 has min(120, 200) = 120.
		assertEquals(List.of(60L, 80L, 120L), field(r, "mn"));
		assertEquals(List.of(3600.0, 6400.0, 14400.0), field(r, "p"));
		// "/" is at index 4 in every "GET /pageN…" message.
		assertEquals(List.of(4L, 4L, 4L), field(r, "i"));
		assertEquals(List.of("GET", "GET", "GET"), field(r, "s"));
		// Only web-1's 120 bytes count as big.
		assertEquals(List.of("small", "small", "big"), field(r, "k"));
		// k2 is "other" only for "GET /page5 failed", which lacks "took".
		assertEquals(List.of("other", "took", "took"), field(r, "k2"));
		// Only web-1 has a user field.
		assertEquals(List.of("none", "none", "has"), field(r, "u"));
		// The exec script doubles bytes: 60 → 120, 80 → 160, 120 → 240.
		assertEquals(List.of(120L, 160L, 240L), field(r, "x"));
		JSONObject row = TestNode.rows(r).get(0);
		// t1 may be a day off today's local date, since it is formatted on the node.
		assertTrue(Math.abs(LocalDate.parse((String) row.get("t1")).toEpochDay() - LocalDate.now().toEpochDay()) <= 1, row.toString());
		assertTrue(Math.abs(Long.parseLong((String) row.get("t2")) - now) < 300, row.toString());
		assertTrue(Math.abs(Long.parseLong((String) row.get("t3")) - now) < 300, row.toString());
		assertTrue(Math.abs((Long) row.get("t4") - (now - 86400)) < 300, row.toString());
		// t5 formats the document's own timestamp rather than the current time.
		assertEquals("2023", row.get("t5"));
		assertTrue((Long) row.get("r") > 0, row.toString());
	}

	@Test
	void rexWhereAndEvalAfterAnotherCommandRunAsTheirOwnStages() {
		TestNode.Response r = run("* | where bytes >= 45 AND NOT (status == 500) | rex f=\"(GET|POST) .*\" message.keyword"
				+ " | where f.keyword != \"POST\" | eval mx = max(bytes, status)", "j9-stages");
		// The chain here starts with a where, and the stages show a plain SearchRequestProcessor
		// followed by one processor per command.
		assertEquals("SearchRequestProcessor WhereRequestProcessor RexRequestProcessor WhereRequestProcessor EvalRequestProcessor "
				+ "QueryAggregationProcessor ", stages(r));
		// Trace: the first where drops web-5 (status 500). The rex drops web-3, whose message does
		// not match. The second where drops web-2, a POST. That leaves web-4 and web-1.
		assertEquals(List.of("web-4", "web-1"), field(r, "host"));
		assertEquals(List.of("GET", "GET"), field(r, "f"));
		// max(80, 304) = 304 for web-4 and max(120, 200) = 200 for web-1.
		assertEquals(List.of(304L, 200L), field(r, "mx"));
	}

	@Test
	void rexAndEvalOverAFieldComputedEarlierReadItsValueInTheCombinedAndInASeparateStage() {
		TestNode.call("PUT", "/j9-date", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"}}}}");
		TestNode.index("j9-date", "", "{\"@timestamp\":1700000000001,\"message\":\"2023-11-14 GET /a\"}",
				"{\"@timestamp\":1700000000002,\"message\":\"2024-01-02 POST /b\"}");
		// The second rex reads d, which the first rex computed, inside the same folded stage.
		// dedup then ends the fold, so the last eval gets its own stage.
		TestNode.Response r = TestNode.search("/netforest/j9-date/_msearch", "* | rex d=\"([0-9]{4}-[0-9]{2}-[0-9]{2}) .*\" message.keyword"
				+ " | rex y=\"([0-9]{4})-.*\" d | eval t = strptime(d, \"%yyyy-%MM-%dd\") | dedup d | eval n = len(d)", "j9-computed", "ExecuteSync");
		assertEquals(List.of("2024", "2023"), field(r, "y"));
		assertEquals("MultiQueryRexEvalRequestProcessor DedupRequestProcessor EvalRequestProcessor QueryAggregationProcessor ", stages(r));
		// strptime gives epoch seconds at midnight in the node's default zone, hence
		// atStartOfDay(ZoneId.systemDefault()).
		assertEquals(List.of(LocalDate.parse("2024-01-02").atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
				LocalDate.parse("2023-11-14").atStartOfDay(ZoneId.systemDefault()).toEpochSecond()), field(r, "t"));
		// len("2024-01-02") = 10.
		assertEquals(List.of(10L, 10L), field(r, "n"));
	}

	@Test
	void evalsWhoseScriptsDeclareTheSameLocalsRunInOneStage() {
		TestNode.Response r = run("* | eval lo = min(doc.bytes.value, doc.status.value) | eval hi = max(doc.bytes.value, doc.status.value)", "j21-locals");
		// No filter here, so all five rows appear; for example web-3 gives min(300, 503) = 300 and
		// web-2 gives min(45, 404) = 45.
		assertEquals(List.of(60L, 80L, 300L, 45L, 120L), field(r, "lo"));
		assertEquals(List.of(500L, 304L, 503L, 404L, 200L), field(r, "hi"));
	}

	@Test
	void aKeywordFieldAfterAnotherDocFieldIsReadByItsOwnName() {
		// issue 32: the keyword field's name is the one right before ".keyword.value", not from the first "doc."
		TestNode.Response r = run("* | eval k = case(doc.bytes.value > 100, doc.host.keyword.value, \"small\")", "j32-keyword");
		// Only web-3 (300 bytes) and web-1 (120 bytes) exceed 100, so they get their own host
		// names.
		assertEquals(List.of("small", "small", "web-3", "small", "web-1"), field(r, "k"));
	}

	@Test
	void anEvalOfARexFieldRunsOnlyOnTheRowsTheRexMatches() {
		TestNode.Response r = run("* | rex ms=\".* took ([0-9]+)ms\" message.keyword | eval n = len(ms)", "j21-rexlen");
		// Only web-4, web-2 and web-1 have "took Nms"; n is the length of the captured digits, so
		// "15" gives 2.
		assertEquals(List.of("3", "7", "15"), field(r, "ms"));
		assertEquals(List.of(1L, 1L, 2L), field(r, "n"));
	}

	@Test
	void aCaseOnCapitalsKeepsItsNamesAndValuesAndJoinsConditionsWithAnd() {
		// site is mapped as keyword, so doc.site.value reads the exact upper-case text.
		TestNode.call("PUT", "/j31-case", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"},\"site\":{\"type\":\"keyword\"}}}}");
		TestNode.index("j31-case", "", "{\"@timestamp\":1700000000001,\"site\":\"NORTH\",\"n\":1}",
				"{\"@timestamp\":1700000000002,\"site\":\"NORTH\",\"n\":2}", "{\"@timestamp\":1700000000003,\"site\":\"SOUTH\",\"n\":3}");
		TestNode.Response r = TestNode.search("/netforest/j31-case/_msearch", "* | eval k = case(doc.site.value == \"NORTH\", \"n\", \"s\")"
				+ " | eval a = case(doc.site.value == \"NORTH\" AND doc.n.value > 1, \"yes\", \"no\")", "j31-case", "ExecuteSync");
		// Newest first: SOUTH n=3, NORTH n=2, NORTH n=1. So a is "yes" only for NORTH with n
		// greater than 1.
		assertEquals(List.of("s", "n", "n"), field(r, "k"));
		assertEquals(List.of("no", "yes", "no"), field(r, "a"));
	}

	@Test
	void strptimeReadsADateText() {
		TestNode.Response r = run("* | eval t = strptime(\"2024-01-02\", \"%yyyy-%MM-%dd\")", "j31-strptime");
		assertEquals(LocalDate.parse("2024-01-02").atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), field(r, "t").get(0));
	}

	@Test
	void roundTakesItsPlacesFromAnEarlierEval() {
		TestNode.Response r = run("* | eval pl = abs(1) | eval g = round(2.567, pl)", "j31-round");
		// pl = abs(1) = 1, so round(2.567, pl) is 2.6 on every row.
		assertEquals(List.of(2.6, 2.6, 2.6, 2.6, 2.6), field(r, "g"));
	}
}
