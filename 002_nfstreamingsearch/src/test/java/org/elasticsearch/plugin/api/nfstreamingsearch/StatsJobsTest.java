/*
 * Checks the stats-family pipe commands end to end against one running node. indexLogs loads five
 * documents once. Each test then sends a pipe query through run, which prefixes "* | ", takes a
 * fresh request id from the shared counter and requires HTTP 200. rows also requires a
 * MultiSearchResponse and returns each hit's _source. fields flattens chosen keys into
 * comma-joined strings, sorted orders them where row order is not asserted, and merged folds
 * ungrouped stats output into one map. Some tests index their own small indices for single edge
 * cases.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 10: stats, docstats, streamstats, top, dedup, sort and merge, each run as a user sends it
 * (POST /netforest/stats10-logs/_msearch, ExecuteSync) over five log lines on three days.
 */
class StatsJobsTest {

	/**
	 * Shared by every query in the class so each gets a distinct request id (stats10-0, stats10-1,
	 * ...). It is post-incremented in run and in the inline searches near the end.
	 */
	private static int seq;

	@BeforeAll
	static void indexLogs() {
		// Runs once before any test, since every test reads stats10-logs. Lat values are 10, 20,
		// 30, 40, 60 (sum 160); hosts are web-1 ×2, web-2 ×2, web-3 ×1; regions are eu ×3, us ×2.
		TestNode.index("stats10-logs", "",
				"{\"@timestamp\":\"2023-11-14T22:10:00.000Z\",\"host\":\"web-1\",\"region\":\"eu\",\"lat\":10,\"user\":\"bob\"}",
				"{\"@timestamp\":\"2023-11-14T22:20:00.000Z\",\"host\":\"web-1\",\"region\":\"us\",\"lat\":20,\"user\":\"amy\"}",
				"{\"@timestamp\":\"2023-11-14T22:50:00.000Z\",\"host\":\"web-2\",\"region\":\"eu\",\"lat\":30,\"user\":\"cat\"}",
				"{\"@timestamp\":\"2023-11-15T00:10:00.000Z\",\"host\":\"web-2\",\"region\":\"eu\",\"lat\":40,\"user\":\"dan\"}",
				"{\"@timestamp\":\"2023-11-16T01:40:00.000Z\",\"host\":\"web-3\",\"region\":\"us\",\"lat\":60,\"user\":\"eve\"}");
	}

	private static TestNode.Response run(String pipes) {
		TestNode.Response r = TestNode.search("/netforest/stats10-logs/_msearch", "* | " + pipes, "stats10-" + seq++, "ExecuteSync");
		// The body is the assertion message, so a failing status shows the node's own reply.
		assertEquals(200, r.status(), r.body());
		return r;
	}

	private static List<JSONObject> rows(String pipes) {
		TestNode.Response r = run(pipes);
		// A failed stage also answers with 200 but with the code NFException, so this check is
		// what separates a successful pipeline from a failed one.
		assertEquals("MultiSearchResponse", TestNode.json(r).get("SearchResponseCode"), r.body());
		return TestNode.rows(r);
	}

	/** The given fields of each row, comma-joined, in row order. */
	private static List<String> fields(List<JSONObject> rows, String... names) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : rows) {
			StringJoiner j = new StringJoiner(",");
			for (String n : names)
				j.add(String.valueOf(row.get(n)));
			out.add(j.toString());
		}
		return out;
	}

	private static List<String> sorted(List<String> l) {
		// Sorts the given list in place by natural String order and returns that same list.
		l.sort(null);
		return l;
	}

	/** stats without by gives one row per function: all rows merged, each function's key is its own. */
	private static Map<String, Object> merged(List<JSONObject> rows) {
		Map<String, Object> all = new HashMap<>();
		// On a shared key the later row overwrites the earlier one, so the map is only meaningful
		// when each row's keys are its own.
		rows.forEach(all::putAll);
		return all;
	}

	@Test
	void statsFunctionsInOneQuery() {
		// Twelve functions without by give twelve rows. sumsq is 100+400+900+1600+3600 = 6600,
		// perc 50 of the five values is the middle one, 30, and maxstr/minstr compare users as
		// strings, giving eve and amy.
		List<JSONObject> rows = rows("stats count(lat) sum(lat) avg(lat) as a min(lat) max(lat) distinct_count(host.keyword)"
				+ " stdev(lat) var(lat) sumsq(lat) perc(50, lat) maxstr(user.keyword) minstr(user.keyword)");
		assertEquals(12, rows.size());
		Map<String, Object> all = merged(rows);
		// Worked values: count 5, sum 10+20+30+40+60 = 160, avg 160/5 = 32, min 10, max 60, three
		// distinct hosts. The two counts arrive as Long, the rest as Double.
		assertEquals(List.of(5L, 160.0, 32.0, 10.0, 60.0, 3L), List.of(all.get("count_lat"), all.get("sum_lat"), all.get("a"),
				all.get("min_lat"), all.get("max_lat"), all.get("distinct_count_host.keyword")));
		// population deviation of 10,20,30,40,60: variance 296, sqrt(296) = 17.2046... cut to three decimals
		assertEquals(List.of(17.204, 296.0, 6600.0, 30.0, "eve", "amy"), List.of(all.get("std_deviation"), all.get("variance"),
				all.get("sum_of_squares"), all.get("perc_lat_50.0"), all.get("maxstr_user"), all.get("minstr_user")));
	}

	@Test
	void statsEarliestAndLatest() {
		// earliest per region carries the whole oldest document: eu's is bob (22:10, lat 10) and
		// us's is amy (22:20, lat 20).
		assertEquals(List.of("eu,bob,10", "us,amy,20"), sorted(fields(rows("stats earliest(lat) by region.keyword"), "region", "user", "lat")));
		// latest without by returns the newest document, eve. Its value sits under the alias l,
		// and the row has no lat key.
		assertEquals(List.of("eve,60,null"), fields(rows("stats latest(lat) as l"), "user", "l", "lat"));
	}

	/**
	 * sum by host gives web-2 30+40 = 70, web-3 60 and web-1 10+20 = 30, which sort desc s orders.
	 * span = 1d sums per UTC day: 10+20+30 = 60 on the 14th, 40 on the 15th, 60 on the 16th.
	 */
	@Test
	void statsByOneAndTwoFieldsAndSpan() {
		// the grouped rows are the input of the sort that follows
		assertEquals(List.of("web-2,70.0", "web-3,60.0", "web-1,30.0"),
				fields(rows("stats sum(lat) as s by host.keyword | sort desc s"), "host", "s"));
		// Only the pair web-2/eu occurs twice (cat and dan); every other host and region pair
		// occurs once.
		assertEquals(List.of("web-1,eu,1", "web-1,us,1", "web-2,eu,2", "web-3,us,1"),
				sorted(fields(rows("stats count(lat) by host.keyword, region.keyword"), "host", "region", "count_lat")));
		// one row per day, carrying the day's document with the highest lat
		assertEquals(List.of("2023-11-14T22:50:00.000Z,60.0", "2023-11-15T00:10:00.000Z,40.0", "2023-11-16T01:40:00.000Z,60.0"),
				sorted(fields(rows("stats sum(lat) span = 1d"), "@timestamp", "sum_lat")));
	}

	@Test
	void docstatsAddsEachGroupsValuesToEveryRow() {
		// docstats keeps every input row and attaches its host group's values: web-1 (amy, bob)
		// gets count 2, sum 30 and maxstr bob, web-2 (cat, dan) gets 2, 70 and dan, and web-3 has
		// only eve.
		assertEquals(List.of("amy,2,30.0,bob", "bob,2,30.0,bob", "cat,2,70.0,dan", "dan,2,70.0,dan", "eve,1,60.0,eve"),
				sorted(fields(rows("docstats count(lat) as c sum(lat) maxstr(user.keyword) by host.keyword"), "user", "c", "sum_lat",
						"maxstr_user")));
	}

	@Test
	void streamstatsRunningSumPerDay() {
		// Rows come newest day first with day-truncated timestamps. doc_sum is the day's sum (60,
		// 40, 60), and total runs from the oldest day: 60, 60+40 = 100, 100+60 = 160.
		assertEquals(List.of("2023-11-16T00:00:00.000Z,60.0,160.0", "2023-11-15T00:00:00.000Z,40.0,100.0",
				"2023-11-14T00:00:00.000Z,60.0,60.0"), fields(rows("streamstats lat as total"), "@timestamp", "doc_sum", "total"));
		// The running sum restarts per region. For eu it is 10+30 = 40 on the 14th, then +40 = 80;
		// for us it is 20 on the 14th, then +60 = 80 on the 16th. cumulative_sum is the default
		// output name.
		assertEquals(List.of("eu,2023-11-14T00:00:00.000Z,40.0", "eu,2023-11-15T00:00:00.000Z,80.0", "us,2023-11-14T00:00:00.000Z,20.0",
				"us,2023-11-16T00:00:00.000Z,80.0"),
				sorted(fields(rows("streamstats lat by region.keyword"), "region", "@timestamp", "cumulative_sum")));
	}

	@Test
	void topValues() {
		// limit=2 keeps two of the three hosts; web-1 and web-2 each hold 2 of 5 documents, which
		// is 40 percent.
		assertEquals(List.of("web-1,2,40.0", "web-2,2,40.0"), sorted(fields(rows("top limit=2 host.keyword"), "host", "doc_count", "percentage")));
		// Per host the single top region is counted: both of web-2's documents are eu, so its
		// count is 2.
		assertEquals(List.of("web-1,eu,1", "web-2,eu,2", "web-3,us,1"),
				sorted(fields(rows("top 1 region.keyword by host.keyword"), "host", "region", "doc_count")));
	}

	@Test
	void dedupKeepsTheLatestRowsPerValue() {
		// At most two rows per region: eu has bob, cat and dan, and the newest two, cat and dan,
		// remain; us has only amy and eve.
		assertEquals(List.of("eu,cat", "eu,dan", "us,amy", "us,eve"), sorted(fields(rows("dedup 2 region.keyword"), "region", "user")));
		// For the pair web-2/eu, dan is kept as the newer of cat and dan. The ascending lat sort
		// then gives bob 10, amy 20, dan 40, eve 60.
		assertEquals(List.of("bob", "amy", "dan", "eve"), fields(rows("dedup host.keyword region.keyword | sort all asc lat"), "user"));
	}

	@Test
	void sortOrdersAndLimitsTheRows() {
		// Ordered by region, then by lat within a region: eu has bob 10, cat 30, dan 40, and us
		// has amy 20, eve 60.
		assertEquals(List.of("bob", "cat", "dan", "amy", "eve"), fields(rows("sort all asc region.keyword, lat"), "user"));
		// the three highest lat rows are the input of stats
		Map<String, Object> all = merged(rows("sort 3 desc lat | stats sum(lat) count(lat)"));
		// The three highest lat values are 60, 40 and 30, so the sum is 130 and the count is 3.
		assertEquals(List.of(130.0, 3L), List.of(all.get("sum_lat"), all.get("count_lat")));
	}

	@Test
	void mergeFirstLastIncludeExclude() {
		// The body sorts hits by @timestamp descending, so first takes the newest user per host:
		// amy, dan, eve. include keeps only eu for region, so web-3, which has only us, shows
		// null.
		assertEquals(List.of("web-1,amy,eu", "web-2,dan,eu", "web-3,eve,null"),
				sorted(fields(rows("merge first user, include=(\"eu\") region by host"), "host", "user", "region")));
		// last takes the oldest user per host: bob, cat, eve. exclude drops eu, so web-1 keeps
		// amy's us, and web-2, whose documents are all eu, has no region.
		assertEquals(List.of("web-1,bob,us", "web-2,cat,null", "web-3,eve,us"),
				sorted(fields(rows("merge last user, exclude=(\"eu\") region by host"), "host", "user", "region")));
	}

	@Test
	void aFailedStageAnswersWithItsOwnCause() {
		// host is a text field in the temp index: grouping on it fails in the stats stage itself
		JSONObject json = TestNode.json(run("stats count(lat) by host"));
		// run has already required status 200, so the failure shows only in the response code and
		// in the reason of the NFSearchException object.
		assertEquals("NFException", json.get("SearchResponseCode"));
		String reason = (String) ((JSONObject) json.get("NFSearchException")).get("reason");
		assertTrue(reason.contains("set fielddata=true on [host]"), reason);
	}

	@Test
	void statsAndSortAfterAStageThatKeepsNoRowGiveNoRows() {
		// No lat exceeds 1000, so where keeps nothing; stats and sort must then return an empty
		// hit list instead of failing.
		assertEquals(List.of(), rows("where lat > 1000 | stats count(lat) by host.keyword"));
		assertEquals(List.of(), rows("where lat > 1000 | sort desc lat"));
	}

	@Test
	void epochMillisTimestampsStayDatesInTheTempIndices() {
		// The index is created with an explicit date mapping so the numeric epoch-millisecond
		// values are stored as dates. index() checks only its bulk response, not its own PUT.
		TestNode.call("PUT", "/stats21-ms", "{\"settings\":{\"number_of_replicas\":0},\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"}}}}");
		TestNode.index("stats21-ms", "", "{\"@timestamp\":1700000000000,\"lat\":10}", "{\"@timestamp\":1700050000000,\"lat\":20}");
		// 1700000000000 ms falls on 2023-11-14 UTC and 1700050000000 ms on 2023-11-15, one day
		// each. Newest first, the running total is 20 then 10+20 = 30.
		TestNode.Response r = TestNode.search("/netforest/stats21-ms/_msearch", "* | streamstats lat as total", "stats21-ss", "ExecuteSync");
		assertEquals(List.of("2023-11-15T00:00:00.000Z,20.0,30.0", "2023-11-14T00:00:00.000Z,10.0,10.0"),
				fields(TestNode.rows(r), "@timestamp", "doc_sum", "total"));
		r = TestNode.search("/netforest/stats21-ms/_msearch", "* | where lat > 0 | eval y = strftime(doc.@timestamp.value, \"yyyy\")", "stats21-tf", "ExecuteSync");
		// Both documents yield the year 2023 when strftime reads the stored date value.
		assertEquals(List.of("2023", "2023"), SearchSessionJobsTest.field(r, "y"));
	}

	/**
	 * With count and maxstr by host, each host yields one row per function. The count row lacks
	 * maxstr_user and the maxstr row lacks count_lat.
	 */
	@Test
	void statsLaterAndMixedConditionsKeepTheirRows() {
		// maxstr is the second condition: its top hit is read under its own name
		assertEquals(List.of("web-1,2,null", "web-1,null,bob", "web-2,2,null", "web-2,null,dan", "web-3,1,null", "web-3,null,eve"),
				sorted(fields(rows("stats count(lat) maxstr(user.keyword) by host.keyword"), "host", "count_lat", "maxstr_user")));
		// 99.9 is no exact float; the value is found under the percent as written
		assertEquals(60.0, merged(rows("stats perc(99.9, lat)")).get("perc_lat_99.9"));
		// a later latest builds no aggregation and leaves the count alone
		assertEquals(5L, merged(rows("stats count(lat) latest(lat)")).get("count_lat"));
		// the first of earliest and latest sets the order
		assertEquals(List.of("eu,bob", "us,amy"), sorted(fields(rows("stats earliest(lat) latest(user) by region.keyword"), "region", "user")));
	}

	@Test
	void streamstatsKeepsAByValueThatHoldsAComma() {
		// A single document whose path contains a comma; the row must come back with path and
		// region whole.
		TestNode.index("stats30-paths", "", "{\"@timestamp\":\"2023-11-14T22:10:00.000Z\",\"path\":\"/a,b\",\"region\":\"eu\",\"lat\":10}");
		TestNode.Response r = TestNode.search("/netforest/stats30-paths/_msearch", "* | streamstats lat by path.keyword, region.keyword", "stats30-ss", "ExecuteSync");
		JSONObject row = TestNode.rows(r).get(0);
		assertEquals(List.of("/a,b", "eu"), List.of(row.get("path"), row.get("region")));
	}

	@Test
	void mergeByTwoFieldsGivesOneRowPerPairOfValues() {
		// Grouping on the host and region pair gives four groups, each with its newest user: bob,
		// amy, dan (newer than cat) and eve.
		assertEquals(List.of("web-1,eu,bob", "web-1,us,amy", "web-2,eu,dan", "web-3,us,eve"),
				sorted(fields(rows("merge first user by host, region"), "host", "region", "user")));
		// The values are picked so that plain concatenation of app and env would give "abc" for
		// both documents. The second document also holds a null zone.
		TestNode.index("stats-merge", "",
				"{\"@timestamp\":\"2023-11-14T22:10:00.000Z\",\"app\":\"ab\",\"env\":\"c\",\"user\":\"x\",\"zone\":\"eu\"}",
				"{\"@timestamp\":\"2023-11-14T22:20:00.000Z\",\"app\":\"a\",\"env\":\"bc\",\"user\":\"y\",\"zone\":null}");
		// "ab" with "c" and "a" with "bc" are two groups
		assertEquals(List.of("a,bc,y", "ab,c,x"), sorted(fields(TestNode.rows(TestNode.search("/netforest/stats-merge/_msearch",
				"* | merge first user by app, env", "stats-merge-" + seq++, "ExecuteSync")), "app", "env", "user")));
		// a null value is not in the exclude list, so it is kept
		assertEquals(List.of("a,null", "ab,eu"), sorted(fields(TestNode.rows(TestNode.search("/netforest/stats-merge/_msearch",
				"* | merge exclude=(\"us\") zone by app", "stats-merge-" + seq++, "ExecuteSync")), "app", "zone")));
	}

	@Test
	void mergeWithoutATimeRange() {
		// Builds the usual body, then removes the exact range clause text, leaving only the
		// query_string filter. The replaced text must match body() character for character, or
		// nothing is removed.
		String body = TestNode.body("* | merge first user by host", "stats10-" + seq++, "ExecuteSync", 1000, "")
				.replace(",{\"range\":{\"@timestamp\":{\"gte\":1690000000000,\"lte\":1710000000000,\"format\":\"epoch_millis\"}}}", "");
		// The body is sent through call directly, because search would rebuild it with the range.
		assertEquals(List.of("web-1,amy", "web-2,dan", "web-3,eve"),
				sorted(fields(TestNode.rows(TestNode.call("POST", "/netforest/stats10-logs/_msearch", body)), "host", "user")));
	}
}
