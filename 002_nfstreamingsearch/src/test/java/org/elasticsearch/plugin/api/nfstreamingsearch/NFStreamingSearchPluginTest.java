/*
 * Indexes three documents into weblogs, runs a plain "*" search through the plugin's _msearch
 * route and checks that every host comes back.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class NFStreamingSearchPluginTest {

	@Test
	void plainSearchThroughThePluginReturnsTheIndexedDocuments() throws Exception {
		TestNode.index("weblogs", "", "{\"@timestamp\":1700000000001,\"host\":\"web-1\",\"message\":\"GET /page1\"}",
				"{\"@timestamp\":1700000000002,\"host\":\"web-2\",\"message\":\"GET /page2\"}",
				"{\"@timestamp\":1700000000003,\"host\":\"web-3\",\"message\":\"GET /page3\"}");

		TestNode.Response r = TestNode.search("/netforest/weblogs/_msearch", "*", "plain-search", "ExecuteSync");

		assertEquals(200, r.status(), r.body());
		// A TreeSet compares the hosts regardless of the order the rows arrive in.
		Set<Object> hosts = new TreeSet<>();
		for (JSONObject row : TestNode.rows(r))
			hosts.add(row.get("host"));
		assertEquals(Set.of("web-1", "web-2", "web-3"), hosts);
	}
}
