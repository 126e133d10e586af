/*
 * Runs fetch and fetchlog queries through the search endpoint as synchronous requests against a
 * test node and checks the rows they return. start serves a CSV of metric samples from a stub
 * server for the ND host, points the NV host at a closed port, and indexes log documents into
 * f14-app-dev-1 plus one into f14-other, the index the request path names. run gives each request
 * a fresh id from seq together with a window size, and rows and error turn a response into
 * comparable strings.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.netforest.stubs.metrics.MetricsServerStub;

/**
 * Issue 14: fetch (metrics from the metrics-server stand-in, nd.fetch.url) and fetchlog (the named
 * index, env "dev" from es-home's elasticsearch.yml), run as a user sends them (ExecuteSync).
 */
class FetchJobsOwnNodeTest {

	private static final String PATH = "/netforest/f14-other/_msearch";
	private static MetricsServerStub metrics;
	/**
	 * Counter that keeps every request id unique across the tests.
	 */
	private static int seq;

	@BeforeAll
	static void start() throws IOException {
		Path data = Files.createTempFile("f14-samples", ".csv");
		Files.writeString(data, "# time,tier,server,instance,group,graph,value\n"
				+ "1700000000000,T1,S1,I1,G1,m1,2\n1700000000000,T1,S1,I1,G1,m1,4\n1700000000000,T1,S1,I1,G1,m2,7\n"
				+ "1700000060000,T1,S1,I1,G1,m1,5\n1700000120000,T1,S1,I1,G1,m1,1\n"
				+ "1700000180000,T1,S1,I1,G1,m1,6\n1700000180000,T1,S1,I1,G1,m2,8.5\n1700000180000,T1,S2,I1,G1,m1,9\n"
				+ "1800000000000,T1,S1,I1,G1,m1,9\n");
		metrics = MetricsServerStub.start(0, data);
		int closed;
		// Binds a free loopback port and closes it at once, so the NV URL points where nothing
		// listens.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		TestNode.settings(Map.of("nd.fetch.url", "http://127.0.0.1:" + metrics.port() + "/metrics?testRun=1",
				"nv.fetch.url", "http://127.0.0.1:" + closed + "/metrics?testRun=1"));
		TestNode.index("f14-app-dev-1", "",
				"{\"@timestamp\":1700000000000,\"level\":\"ERROR\",\"code\":1}",
				"{\"@timestamp\":1700000001000,\"level\":\"ERROR\",\"code\":2}",
				"{\"@timestamp\":1700000002000,\"level\":\"WARN\",\"code\":1}",
				"{\"@timestamp\":1700000003000,\"level\":\"ERROR\",\"code\":3}",
				"{\"@timestamp\":1600000000000,\"level\":\"ERROR\",\"code\":1}");
		// This document sits in the index named by the request path; no fetchlog result below
		// contains it.
		TestNode.index("f14-other", "", "{\"@timestamp\":1700000000500,\"level\":\"ERROR\",\"code\":1}");
	}

	@AfterAll
	static void stop() {
		metrics.stop();
	}

	private static TestNode.Response run(String query, int window) {
		TestNode.Response r = TestNode.call("POST", PATH, TestNode.body(query, "f14-" + seq++, "ExecuteSync", window, ""));
		assertEquals(200, r.status(), r.body());
		return r;
	}

	/** The given fields of each row, space-joined, in row order. */
	private static List<String> rows(TestNode.Response r, String... fields) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : TestNode.rows(r)) {
			StringBuilder s = new StringBuilder();
			// A field missing from a row appends null, as in the m2 column of the first fetch
			// case.
			for (String f : fields)
				s.append(s.length() == 0 ? "" : " ").append(row.get(f));
			out.add(s.toString());
		}
		return out;
	}

	private static String error(TestNode.Response r) {
		JSONObject json = TestNode.json(r);
		// Errors also arrive with status 200, so the response code field is what marks them.
		assertEquals("NFException", json.get("SearchResponseCode"), r.body());
		return (String) ((JSONObject) json.get("NFSearchException")).get("reason");
	}

	/**
	 * At the first timestamp m1 averages (2 + 4) / 2 = 3.0 and m2 is 7.0; the next minute has m1
	 * 5.0 and no m2, hence null; the minute after has m1 1, which t1 >= 2 drops; the last S1
	 * minute gives 6.0 and 8.5. S2's 9 and the far later sample do not appear. Rows run newest
	 * first, and window 2 spreads the three rows over two pages.
	 */
	@Test
	void fetchIndexesTheSamplesOfTheAskedMetricsAndPagesThroughThem() {
		// avg(m1) is tagged by the where field t1; m2 has no tag; the server keeps the range's samples of T1>S1 with t1 >= 2
		assertEquals(List.of("2023-11-14T22:16:20Z T1 S1 6.0 8.5", "2023-11-14T22:14:20Z T1 S1 5.0 null",
				"2023-11-14T22:13:20Z T1 S1 3.0 7.0"),
				rows(run("fetch mh = ND ( G1 [ avg(m1), m2 ] ) from Tier = \"T1\" , Server = \"S1\" where t1 >= 2", 2),
						"@timestamp", "Tier", "Server", "t1", "G1^m2"));
	}

	@Test
	void fetchAnswersAnUnknownMetricHostTheServersErrorAndAnUnreachableServerAsErrors() {
		// Shared graph and filter text; each case swaps only the host and the where operator and
		// value.
		String graphs = " ( G1 [ m1 ] ) from Tier = \"T1\" , Server = \"S1\" where t1 ";
		assertEquals("Invalid Metric Host MH[XX]", error(run("fetch mh = XX" + graphs + "> 1", 1000)));
		// NETDIAGNOSTIC passes the host check and reaches the stub, and the stub's own error text
		// comes back as the reason.
		assertEquals("Invalid metrics query: the where value of t1 is not a number: high",
				error(run("fetch mh = NETDIAGNOSTIC" + graphs + "== high", 1000)));
		assertEquals("Connection refused", error(run("fetch mh = NV" + graphs + "> 1", 1000)));
	}

	/**
	 * Of the five documents, the WARN one and the one with code 3 drop out, while the
	 * 1600000000000 document is kept because the starttime reaches that far back.
	 */
	@Test
	void fetchlogSearchesTheNamedIndexWithItsWhereClauseFromItsStarttime() {
		// $Env$ is the env setting; starttime 2020-01-01 reaches before the request's range; f14-other is not searched
		assertEquals(List.of("1700000001000 2", "1700000000000 1", "1600000000000 1"),
				rows(run("fetchlog index = \"f14-app-$Env$-*\" where starttime = \"2020-01-01\" AND level.keyword == \"ERROR\""
						+ " AND code IN (1, 2)", 1000), "@timestamp", "code"));
	}

	@Test
	void fetchlogTimeBoundsAreTheRequestsRangeOrStarttimeWithEndtimeOrSpanperiod() {
		String index = "fetchlog index = \"f14-app-dev-*\"";
		// With no where clause the bounds are the request's range: the four documents near
		// 1700000000000, newest first, without the 1600000000000 one.
		assertEquals(List.of("1700000003000", "1700000002000", "1700000001000", "1700000000000"), rows(run(index, 1000), "@timestamp"));
		// From the .500 start to two seconds later only the documents at 1700000001000 and
		// 1700000002000 fall inside; code != 9 removes neither.
		assertEquals(List.of("1700000002000", "1700000001000"), rows(run(index + " where code != 9 AND starttime = "
				+ "\"2023-11-14T22:13:20.500\" AND endtime = \"2023-11-14T22:13:22.500\"", 1000), "@timestamp"));
		// A one-second span from the same start leaves only 1700000001000.
		assertEquals(List.of("1700000001000"), rows(run(index + " where starttime = \"2023-11-14T22:13:20.500\" AND"
				+ " spanperiod = 1s", 1000), "@timestamp"));
		// a year from January 1 before a leap year ends on the next January 1
		TestNode.index("f14-year-dev-1", "", "{\"@timestamp\":1704067199000}", "{\"@timestamp\":1704110400000}");
		// The two documents lie 43201 seconds apart, and only the earlier one falls inside the
		// year span.
		assertEquals(List.of("1704067199000"), rows(run("fetchlog index = \"f14-year-*\" where starttime = \"2023-01-01\" AND"
				+ " spanperiod = 1y", 1000), "@timestamp"));
	}
}
