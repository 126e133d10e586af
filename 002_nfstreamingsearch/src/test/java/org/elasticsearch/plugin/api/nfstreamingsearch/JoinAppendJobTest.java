/*
 * Checks the join and append pipeline steps end to end on a test node, comparing sorted row
 * strings so that result order does not matter. Main searches pick the kind:req or kind:owner rows
 * of j12-hosts, and the bracketed sub-searches pick the other kind. Each case names its own
 * request id. The expected strings show which sub-row fields land on a main row, which main rows
 * survive, and how paging by window size interacts with both steps.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** join and append (issue 12): main rows kind:req, sub-search rows kind:owner, joined on host. */
class JoinAppendJobTest {

	/**
	 * Endpoint for searches over j12-hosts; the tests on other indices use their own paths.
	 */
	private static final String HOSTS = "/netforest/j12-hosts/_msearch";
	/**
	 * The three req rows unchanged, as a left join or append leaves them when nothing matches.
	 */
	private static final List<String> REQS = List.of("req h1 - 200", "req h2 - 500", "req h9 - 404");

	@BeforeAll
	static void data() {
		// The sub-search asks for 50000 rows: the user's index must allow that window.
		TestNode.index("j12-hosts", ",\"index.max_result_window\":50000",
				"{\"@timestamp\":1700000000001,\"kind\":\"req\",\"host\":\"h1\",\"status\":200}",
				"{\"@timestamp\":1700000000002,\"kind\":\"req\",\"host\":\"h2\",\"status\":500}",
				"{\"@timestamp\":1700000000003,\"kind\":\"req\",\"host\":\"h9\",\"status\":404}",
				"{\"@timestamp\":1700000000004,\"kind\":\"owner\",\"host\":\"h1\",\"team\":\"red\",\"status\":1}",
				"{\"@timestamp\":1700000000005,\"kind\":\"owner\",\"host\":\"h2\",\"team\":\"blue\",\"status\":2}",
				"{\"@timestamp\":1700000000006,\"kind\":\"owner\",\"host\":\"h3\",\"team\":\"green\",\"status\":3}",
				"{\"@timestamp\":1700000000007,\"kind\":\"owner\",\"host\":\"h1\",\"team\":\"pink\",\"status\":4}");
	}

	/** Each row as "kind host team status" ("-" for a missing field), sorted. */
	private static List<String> rows(TestNode.Response r) {
		assertEquals(200, r.status(), r.body());
		List<String> out = new ArrayList<>();
		for (JSONObject row : TestNode.rows(r)) {
			StringBuilder s = new StringBuilder();
			// getOrDefault writes - for a missing field, which shows where a join added nothing
			// and where table dropped fields.
			for (String f : new String[] { "kind", "host", "team", "status" })
				s.append(s.length() == 0 ? "" : " ").append(row.getOrDefault(f, "-"));
			out.add(s.toString());
		}
		// Sorting removes any dependence on the order in which rows came back.
		Collections.sort(out);
		return out;
	}

	/**
	 * h1 has two owner rows, so maxmatch:2 yields both red and pink, and override:status takes
	 * each owner's status. h9 has no owner and keeps its own row.
	 */
	@Test
	void leftJoinAddsUpToMaxmatchSubRowsOverridesTheListedFieldsAndKeepsUnmatchedMainRows() {
		assertEquals(List.of("req h1 pink 4", "req h1 red 1", "req h2 blue 2", "req h9 - 404"), rows(TestNode.search(HOSTS,
				"kind:req | join left on host maxmatch:2 override:status [ kind:owner ]", "j12-left", "ExecuteSync")));
	}

	@Test
	void leftJoinKeepsMainRowsWithoutTheJoinField() {
		// The pink owner row is both a main row and a sub row, so it joins itself, while the req
		// rows have no team and pass through untouched. Inserting at index 0 matches its place
		// after sorting, since owner sorts before req.
		List<String> expected = new ArrayList<>(REQS);
		expected.add(0, "owner h1 pink 4");
		assertEquals(expected, rows(TestNode.search(HOSTS, "kind:req OR team:pink | join left on team [ kind:owner ]", "j12-left-nokey", "ExecuteSync")));
	}

	/**
	 * Without override each main row keeps its own status; h1 takes only pink, and h9 drops out.
	 */
	@Test
	void innerJoinKeepsOnlyMatchedMainRowsWithOneSubRowEach() {
		assertEquals(List.of("req h1 pink 200", "req h2 blue 500"),
				rows(TestNode.search(HOSTS, "kind:req | join inner on host [ kind:owner ]", "j12-inner", "ExecuteSync")));
	}

	@Test
	void appendAddsTheSubPipelineRowsToTheMainRows() {
		// table keeps only host and team in each appended row, hence - for kind and status.
		List<String> expected = new ArrayList<>(List.of("- h1 pink -", "- h1 red -", "- h2 blue -", "- h3 green -"));
		expected.addAll(REQS);
		assertEquals(expected, rows(TestNode.search(HOSTS, "kind:req | append [ kind:owner | table host, team ]", "j12-append", "ExecuteSync")));
		// the sub-search keeps its own size and sort after dedup or sort
		assertEquals(expected, rows(TestNode.search(HOSTS, "kind:req | dedup host.keyword | append [ kind:owner | table host, team ]", "j12-append-dedup", "ExecuteSync")));
		assertEquals(expected, rows(TestNode.search(HOSTS, "kind:req | sort desc status | append [ kind:owner | table host, team ]", "j12-append-sort", "ExecuteSync")));
	}

	@Test
	void subSearchWithoutRowsKeepsTheMainRowsForLeftJoinAndAppend() {
		// A join naming neither left nor inner keeps unmatched main rows as left does, while inner
		// keeps none.
		assertEquals(REQS, rows(TestNode.search(HOSTS, "kind:req | join on host [ kind:none ]", "j12-empty-left", "ExecuteSync")));
		assertEquals(List.of(), rows(TestNode.search(HOSTS, "kind:req | join inner on host [ kind:none ]", "j12-empty-inner", "ExecuteSync")));
		assertEquals(REQS, rows(TestNode.search(HOSTS, "kind:req | append [ kind:none ]", "j12-empty-append", "ExecuteSync")));
	}

	@Test
	void mainRowsOverSeveralWindowsAreAllJoinedAndAppended() {
		// Window 2 splits the three req rows over two pages, and h9 in the second page is still
		// joined and handed on.
		assertEquals(List.of("req h1 pink 200", "req h2 blue 500", "req h9 - 404"),
				rows(TestNode.call("POST", HOSTS, TestNode.body("kind:req | join on host [ kind:owner ]", "j12-paged-join", "ExecuteSync", 2, ""))));
		// the sub-search runs out after the first window; the main rows of the second are still handed on
		List<String> all = List.of("owner h1 pink 4", "owner h1 red 1", "owner h2 blue 2", "owner h3 green 3", "req h9 - 404");
		assertEquals(all, rows(TestNode.call("POST", HOSTS, TestNode.body("kind:owner | append [ host:h9 ]", "j12-paged-append", "ExecuteSync", 2, ""))));
		// each sub-search row once, past an empty page and past the main rows' last window
		assertEquals(all, rows(TestNode.call("POST", HOSTS, TestNode.body("kind:owner | append [ host:h9 ]", "j12-paged-append1", "ExecuteSync", 1, ""))));
		assertEquals(all, rows(TestNode.call("POST", HOSTS, TestNode.body("host:h9 | append [ kind:owner ]", "j12-paged-append2", "ExecuteSync", 1, ""))));
	}

	@Test
	void joinOnAnIndexWithTheDefaultResultWindowEndsInAnErrorNamingTheSetting() {
		// Unlike j12-hosts, this index keeps the default max_result_window.
		TestNode.index("j12-default-window", "", "{\"@timestamp\":1700000000001,\"kind\":\"req\",\"host\":\"h1\"}");
		TestNode.Response r = TestNode.search("/netforest/j12-default-window/_msearch", "kind:req | join on host [ kind:owner ]",
				"j12-window", "ExecuteSync");
		assertEquals("NFException", TestNode.json(r).get("SearchResponseCode"), r.body());
		assertTrue(r.body().contains("index.max_result_window"), r.body());
	}

	@Test
	void innerJoinFindsTheMatchWhenMostSubRowsLackTheJoinField() {
		// Only the red owner matches, by joining itself; the req sub-rows lack team, and the other
		// owner rows find no sub-row.
		assertEquals(List.of("owner h1 red 1"), rows(TestNode.search(HOSTS, "kind:owner | join inner on team [ kind:req OR team:red ]",
				"j12-inner-nokey", "ExecuteSync")));
	}

	@Test
	void joinMatchesNumericKeysByValueWhateverTheirSize() {
		// The owner id 5000000000 lies beyond int range, while the other two ids are 5.
		TestNode.index("j25-ids", ",\"index.max_result_window\":50000",
				"{\"@timestamp\":1700000000001,\"kind\":\"req\",\"id\":5,\"status\":200}",
				"{\"@timestamp\":1700000000002,\"kind\":\"owner\",\"id\":5,\"team\":\"blue\"}",
				"{\"@timestamp\":1700000000003,\"kind\":\"owner\",\"id\":5000000000,\"team\":\"red\"}");
		// maxmatch:2 would allow two sub-rows, but only blue has an equal id; host is absent,
		// hence -.
		assertEquals(List.of("req - blue 200"), rows(TestNode.search("/netforest/j25-ids/_msearch",
				"kind:req | join inner on id maxmatch:2 [ kind:owner ]", "j25-mixed", "ExecuteSync")));
	}
}
