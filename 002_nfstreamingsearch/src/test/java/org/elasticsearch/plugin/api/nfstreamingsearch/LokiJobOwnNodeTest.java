package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.netforest.stubs.loki.LokiStub;

/**
 * Issue 15: the loki source (loki = [[ LogQL ]]) on a node with loki.enabled and loki.server.url
 * pointing at the Loki stand-in, which holds five lines of job "web" from the last minute and one
 * of job "db"; ordinary searches run on the same node over index loki15-main.
 */
class LokiJobOwnNodeTest {

	private static final String MAIN = "/netforest/loki15-main/_msearch";
	/** Time of the first web line, ms: a minute ago, with milliseconds so that they show in @timestamp. */
	private static final long FIRST = System.currentTimeMillis() / 1000 * 1000 - 60000 + 123;
	/** message and host of the web lines, newest first. */
	private static final List<String> WEB = List.of("GET /p4 h0", "GET /p3 error h1", "GET /p2 h0", "GET /p1 h1", "GET /p0 h0");
	private static LokiStub loki;
	private static int seq;

	@BeforeAll
	static void start() throws Exception {
		StringBuilder data = new StringBuilder();
		// Five web lines, one second apart from FIRST, with ts in nanoseconds (the millisecond
		// value plus six zeros). The host alternates h0, h1, h0, h1, h0 and only i = 3 gets "
		// error", so the newest line is "GET /p4" on h0, as WEB lists.
		for (int i = 0; i < 5; i++)
			data.append("{\"job\":\"web\",\"host\":\"h" + i % 2 + "\",\"ts\":\"" + (FIRST + i * 1000) + "000000\",\"line\":\"GET /p" + i
					+ (i == 3 ? " error" : "") + "\"}\n");
		// The db line carries timestamp and logsequence labels, which the test expects to replace
		// the row's time and set its logsequence field.
		data.append("{\"job\":\"db\",\"timestamp\":\"2023-11-14 22:10:00\",\"logsequence\":\"7\",\"ts\":\"" + FIRST + "000000\",\"line\":\"select\"}\n");
		// This ops line has a timestamp label the test expects no configured format to read. The
		// next ops line has no such label and keeps its ts.
		data.append("{\"job\":\"ops\",\"timestamp\":\"14.11.2023\",\"ts\":\"" + FIRST + "000000\",\"line\":\"restart\"}\n");
		data.append("{\"job\":\"ops\",\"ts\":\"" + FIRST + "000000\",\"line\":\"stop\"}\n");
		Path file = Files.createTempFile("loki15", ".jsonl");
		Files.writeString(file, data);
		file.toFile().deleteOnExit();
		// The node is pointed at whatever port loki.port() reports after start.
		loki = LokiStub.start(file, 0);
		TestNode.settings(Map.of("loki.enabled", "true", "loki.server.url", "http://127.0.0.1:" + loki.port()));
		TestNode.index("loki15-main", ",\"index.max_result_window\":50000",
				"{\"@timestamp\":\"2023-11-14T22:10:00.000Z\",\"host\":\"h0\",\"msg\":\"GET /x1\"}",
				"{\"@timestamp\":\"2023-11-14T22:20:00.000Z\",\"host\":\"h1\",\"msg\":\"GET /y22\"}");
	}

	@AfterAll
	static void stop() {
		loki.stop();
	}

	/** Runs the query as a user does, over a time range up to 2100 (Loki's lines are from now). */
	private static TestNode.Response run(String query, int window, String scriptFields) {
		// seq++ gives every call its own search id. The replace widens the body's default time
		// range so that lines from a minute ago fall inside it. If TestNode.body's range text
		// changes, the replace matches nothing and the range stays as it was.
		TestNode.Response r = TestNode.call("POST", MAIN, TestNode.body(query, "loki15-" + seq++, "ExecuteSync", window, "")
				.replace("\"gte\":1690000000000,\"lte\":1710000000000", "\"gte\":0,\"lte\":4102444800000")
				.replace("\"script_fields\":{}", "\"script_fields\":" + scriptFields));
		// Even a refused query must answer 200; the error shows only in SearchResponseCode.
		assertEquals(200, r.status(), r.body());
		return r;
	}

	/** The given fields of each row, blank-joined ("-" for a missing one), in row order. */
	private static List<String> rows(String query, int window, String scriptFields, String... fields) {
		TestNode.Response r = run(query, window, scriptFields);
		assertEquals("MultiSearchResponse", TestNode.json(r).get("SearchResponseCode"), r.body());
		List<String> out = new ArrayList<>();
		for (JSONObject row : TestNode.rows(r)) {
			StringBuilder s = new StringBuilder();
			for (String f : fields)
				s.append(s.length() == 0 ? "" : " ").append(row.getOrDefault(f, "-"));
			out.add(s.toString());
		}
		return out;
	}

	@Test
	void lokiIndexesTheStreamsOfTheSelectorAsRows() {
		List<String> expected = new ArrayList<>();
		// Newest first: i = 4 pairs with WEB.get(0), "GET /p4 h0", at FIRST + 4000 ms.
		for (int i = 4; i >= 0; i--)
			expected.add(WEB.get(4 - i) + " web " + Instant.ofEpochMilli(FIRST + i * 1000));
		assertEquals(expected, rows("loki = [[ {job=\"web\"} ]]", 1000, "{}", "message", "host", "job", "@timestamp"));
	}

	@Test
	void lineFilterEmptyAnswerAndRefusedQuery() {
		assertEquals(List.of("GET /p3 error h1"), rows("loki = [[ {job=\"web\", host=\"h1\"} |= \"error\" ]]", 1000, "{}", "message", "host"));
		assertEquals(List.of(), rows("loki = [[ {job=\"none\"} ]]", 1000, "{}", "message"));
		// A bare label name is not a stream selector, so this query is refused.
		TestNode.Response r = run("loki = [[ job ]]", 1000, "{}");
		assertEquals("NFException", TestNode.json(r).get("SearchResponseCode"), r.body());
	}

	@Test
	void timestampAndLogsequenceLabelsSetTheirRowFields() {
		// the timestamp label is read with config/date_formats.txt in place of the line's time
		assertEquals(List.of("select 2023-11-14T22:10:00 7"), rows("loki = [[ {job=\"db\"} ]]", 1000, "{}", "message", "@timestamp", "logsequence"));
		// a timestamp label in none of those formats leaves its row without a time (outside every range), the other stream's row stays
		assertEquals(List.of("stop"), rows("loki = [[ {job=\"ops\"} ]]", 1000, "{}", "message"));
	}

	@Test
	void metricQueryIndexesItsSamplesAsRows() {
		// count_over_time answers in Loki's matrix shape: per host, counts at window ends (seconds)
		Map<String, Integer> counts = new HashMap<>();
		for (String row : rows("loki = [[ count_over_time({job=\"web\"}[1h]) ]]", 1000, "{}", "host", "message", "@timestamp")) {
			String[] f = row.split(" ");
			// Counts are summed per host over all windows: h0 has i = 0, 2, 4 (3 lines) and h1 has
			// i = 1, 3 (2 lines). Splitting on blanks works because neither field holds a space.
			counts.merge(f[0], Integer.valueOf(f[1]), Integer::sum);
			assertTrue(Instant.parse(f[2]).toEpochMilli() >= FIRST, row);
		}
		assertEquals(Map.of("h0", 3, "h1", 2), counts);
	}

	@Test
	void pipesReadTheLokiRowsOverSeveralWindows() {
		// A window of 2 over five rows makes three windows. n is len("p4") = 2 in every row.
		assertEquals(List.of("GET /p4 p4 2", "GET /p3 error p3 2", "GET /p2 p2 2", "GET /p1 p1 2", "GET /p0 p0 2"),
				rows("loki = [[ {job=\"web\"} ]] | rex p=\"GET /(p[0-9]).*\" message.keyword | eval n = len(p)", 2, "{}", "message", "p", "n"));
	}

	@Test
	void lokiAsJoinOrAppendSubSearch() {
		// the main rows over two windows, the Loki row appended once
		assertEquals(List.of("- GET /p3 error h1", "GET /y22 - h1", "GET /x1 - h0"),
				rows("* | append [ loki = [[ {job=\"web\"} |= \"error\" ]] ]", 1, "{}", "msg", "message", "host"));
		// a sub-search that finds nothing keeps the main rows
		assertEquals(List.of("GET /y22 - h1", "GET /x1 - h0"), rows("* | join on host [ loki = [[ {job=\"none\"} ]] ]", 1000, "{}", "msg", "message", "host"));
	}

	@Test
	void ordinarySearchesKeepWorkingWithLokiEnabled() {
		assertEquals(List.of("GET /y22 h1", "GET /x1 h0"), rows("*", 1000, "{}", "msg", "host"));
		// with script fields in the request, rex and eval run as one stage after the search
		String rexEval = "* | rex p=\"GET /(.*)\" msg.keyword | eval n = len(p)", scriptFields = "{\"z\":{\"script\":{\"source\":\"1\"}}}";
		assertEquals(List.of("y22 3", "x1 2"), rows(rexEval, 1000, scriptFields, "p", "n"));
		assertEquals("SearchRequestProcessor MultiQueryRexEvalRequestProcessor QueryAggregationProcessor ",
				((String) TestNode.json(run(rexEval, 1000, scriptFields)).get("PerfData")).replaceAll("::[^;]*;", " "));
	}
}
