/*
 * Exercises table, lookup, makemv, mvexpand, nomv and mvcombine against one node. data indexes
 * four documents once and writes two lookup files under the node home's config/lookup: one a JSON
 * array, one unparsable. Each test sends a pipe query through run, which requires status 200 and a
 * body starting with the MultiSearchResponse code, and returns the hits' _source objects. values
 * turns chosen dotted fields into sorted "|"-joined strings, so comparisons do not depend on row
 * order. Some tests index their own data for single edge cases.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** table, lookup, makemv, mvexpand, nomv and mvcombine run through the plugin on the node (issue 11). */
class TableLookupMvJobsTest {

	@BeforeAll
	static void data() throws Exception {
		// web-1's tags hold an empty piece between b and c. Only web-3 has the nested net object,
		// and it has no user. The timestamps differ by one millisecond, so newest-first order is
		// fixed.
		TestNode.index("jobs11-logs", "", "{\"@timestamp\":1700000000001,\"host\":\"web-1\",\"user\":\"alice\",\"tags\":\"a;b;;c;d\"}",
				"{\"@timestamp\":1700000000002,\"host\":\"web-2\",\"user\":\"bob\",\"tags\":\"x;y\"}",
				"{\"@timestamp\":1700000000003,\"host\":\"web-2\",\"user\":\"carl\",\"tags\":\"x;y\"}",
				"{\"@timestamp\":1700000000004,\"host\":\"web-3\",\"tags\":\"x;y\",\"net\":{\"ips\":[\"1.1.1.1\",\"2.2.2.2\"],\"list\":\"u1;v22\"}}");
		// home() starts the node first, so the files exist in its config/lookup before any test
		// queries them.
		Path lookup = Files.createDirectories(TestNode.home().resolve("config/lookup"));
		Files.writeString(lookup.resolve("jobs11-users.json"),
				"[{\"user\":\"alice\",\"dept\":\"ops\",\"role\":\"admin\"},{\"user\":\"bob\",\"dept\":\"dev\"}]");
		Files.writeString(lookup.resolve("jobs11-broken.json"), "{not json");
	}

	@Test
	void tableKeepsOnlyTheListedFields() {
		List<JSONObject> rows = run("* | table host, user", "jobs11-table");
		assertEquals(List.of("web-1|alice", "web-2|bob", "web-2|carl", "web-3|null"), values(rows, "host", "user"));
		// Besides the listed fields a row may keep only @timestamp; containsAll also allows a
		// missing user, as on web-3.
		for (JSONObject row : rows)
			assertTrue(Set.of("@timestamp", "host", "user").containsAll(row.keySet()), row.toString());
	}

	@Test
	void lookupAddsTheOutputFieldsOfTheMatchingFileRow() {
		// An unparsable file leaves the rows as they are; rows without the source field are dropped.
		List<JSONObject> rows = run("* | lookup jobs11-broken user output role | lookup jobs11-users user OUTPUT dept, role", "jobs11-lookup");
		// alice matches a file row that has both outputs, bob's file row has no role, and carl
		// matches no file row.
		assertEquals(List.of("alice|ops|admin", "bob|dev|null", "carl|null|null"), values(rows, "user", "dept", "role"));
		// Rows are newest first, and once web-3 is dropped carl (…003) is the newest, so index 0
		// is carl; his row must not even hold the keys.
		JSONObject carl = rows.get(0);
		assertFalse(carl.containsKey("dept") || carl.containsKey("role"), carl.toString());
	}

	@Test
	void lookupMatchesNoFileRowWithoutTheSourceFieldAndKeepsARowWhoseValueIsNull() throws Exception {
		// issue 31: a file row without the field and a row holding null in it are compared like any other
		Files.writeString(TestNode.home().resolve("config/lookup/jobs31-users.json"), "[{\"dept\":\"none\"},{\"user\":\"bob\",\"dept\":\"dev\"}]");
		TestNode.index("jobs31-logs", "", "{\"@timestamp\":1700000000001,\"user\":\"bob\"}", "{\"@timestamp\":1700000000002,\"user\":null}");
		TestNode.Response r = TestNode.search("/netforest/jobs31-logs/_msearch", "* | lookup jobs31-users user OUTPUT dept", "jobs31-lookup", "ExecuteSync");
		// Both log rows remain, and the row with a null user gets no dept.
		assertEquals(List.of("bob|dev", "null|null"), values(TestNode.rows(r), "user", "dept"));
	}

	@Test
	void makemvSplitsOnTheDelimiterAndMvexpandMakesOneRowPerValueUpToTheLimit() {
		// Splitting on ";" drops empty pieces, so a;b;;c;d becomes a, b, c, d, and limit=3 keeps
		// only a, b, c.
		List<JSONObject> rows = run("* | makemv delim=\";\" tags | mvexpand tags limit=3", "jobs11-mvexpand");
		assertEquals(List.of("web-1|a", "web-1|b", "web-1|c", "web-2|x", "web-2|x", "web-2|y", "web-2|y", "web-3|x", "web-3|y"),
				values(rows, "host", "tags"));
		// Each row's values come out in the list's order (issue 26).
		Map<String, String> bySource = new TreeMap<>();
		for (JSONObject row : rows)
			bySource.merge(row.get("host") + "|" + row.get("user"), (String) row.get("tags"), String::concat);
		assertEquals(Map.of("web-1|alice", "abc", "web-2|bob", "xy", "web-2|carl", "xy", "web-3|null", "xy"), bySource);
	}

	@Test
	void makemvAllowemptyKeepsEmptyValuesAndNomvJoinsThem() {
		// allowempty keeps the empty piece, and nomv joins with ", ", so that piece shows as two
		// adjacent separators.
		List<JSONObject> rows = run("* | makemv delim=\";\" allowempty=true tags | nomv tags", "jobs11-nomv");
		assertEquals(List.of("web-1|a, b, , c, d", "web-2|x, y", "web-2|x, y", "web-3|x, y"), values(rows, "host", "tags"));
	}

	@Test
	void nestedFieldsAreTokenizedJoinedAndExpanded() {
		// The tokenizer keeps each regex match, so u1;v22 yields u and v. Only web-3 has net, so
		// it is the single row returned.
		List<JSONObject> rows = run("* | makemv tokenizer=\"[a-z]+\" net.list | nomv net.ips", "jobs11-nested");
		assertEquals(List.of("web-3|[\"u\",\"v\"]|1.1.1.1,2.2.2.2"), values(rows, "host", "net.list", "net.ips"));

		// The two-element ips array gives two web-3 rows; documents without the field are not
		// returned.
		rows = run("* | mvexpand net.ips", "jobs11-nested-mvexpand");
		assertEquals(List.of("web-3|1.1.1.1", "web-3|2.2.2.2"), values(rows, "host", "net.ips"));
	}

	@Test
	void mvcombineJoinsRowsThatDifferOnlyInTheFieldAndDropsRepeats() {
		// After table, the two web-2 rows and the web-3 row differ only in host, so they combine
		// into one row whose hosts read web-3,web-2, newest first.
		List<JSONObject> rows = run("* | table host, tags | mvcombine host", "jobs11-mvcombine");
		assertEquals(List.of("web-1|a;b;;c;d", "web-3,web-2|x;y"), values(rows, "host", "tags"));
	}

	@Test
	void mvcombineComparesARowHoldingNullWithTheRowsAfterIt() {
		// issue 31: the newer row holds null in the field, the older one a value
		TestNode.index("jobs31-null", "", "{\"@timestamp\":1700000000001,\"user\":\"bob\"}", "{\"@timestamp\":1700000000002,\"user\":null}");
		TestNode.Response r = TestNode.search("/netforest/jobs31-null/_msearch", "* | mvcombine user", "jobs31-mvcombine", "ExecuteSync");
		// The two rows differ only in user, yet both stay apart, giving bob and null.
		assertEquals(List.of("bob", "null"), values(TestNode.rows(r), "user"));
	}

	/** Runs the query as a user sends it (ExecuteSync) and gives the rows, newest first. */
	private static List<JSONObject> run(String query, String requestId) {
		TestNode.Response r = TestNode.search("/netforest/jobs11-logs/_msearch", query, requestId, "ExecuteSync");
		assertEquals(200, r.status(), r.body());
		// Compares the raw body prefix, so SearchResponseCode must be the first member of the
		// body.
		assertTrue(r.body().startsWith("{\"SearchResponseCode\":\"MultiSearchResponse\""), r.body());
		return TestNode.rows(r);
	}

	/** Each row's values of the (dotted) fields joined by "|", sorted. */
	private static List<String> values(List<JSONObject> rows, String... fields) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : rows) {
			List<String> v = new ArrayList<>();
			for (String f : fields) {
				Object o = row;
				for (String key : f.split("\\."))
					o = o instanceof JSONObject ? ((JSONObject) o).get(key) : null;
				v.add(String.valueOf(o));
			}
			out.add(String.join("|", v));
		}
		out.sort(null);
		return out;
	}

	@Test
	void dottedPathsGoThroughArraysByPositionAndAMissingKeyIsAMissingField() {
		// req is an array of objects and net a plain object, to test a numeric path segment and a
		// missing key.
		TestNode.index("j53-nested", "", "{\"@timestamp\":1700000000001,\"req\":[{\"h\":\"a;b\"},{\"h\":\"c;d\"}],\"net\":{\"x\":\"e;f\"}}");
		// req.1.h addresses the second array element, so only its h is split into c and d, while
		// the first stays a;b.
		TestNode.Response r = TestNode.search("/netforest/j53-nested/_msearch", "* | makemv delim=\";\" req.1.h", "j53-array", "ExecuteSync");
		assertEquals("[{\"h\":\"a;b\"},{\"h\":[\"c\",\"d\"]}]", String.valueOf(TestNode.rows(r).get(0).get("req")), r.body());
		r = TestNode.search("/netforest/j53-nested/_msearch", "* | makemv delim=\";\" net.y", "j48-missing", "ExecuteSync");
		// net.y does not exist, so the single document is dropped and no hits come back.
		assertEquals(List.of(), TestNode.rows(r), r.body());
	}
}
