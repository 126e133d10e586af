package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class NFStreamingSearchPluginTest {

	@Test
	void plainSearchThroughThePluginReturnsTheIndexedDocuments() throws Exception {
		TestNode.call("PUT", "/weblogs", "{\"settings\":{\"number_of_replicas\":0}}");
		StringBuilder bulk = new StringBuilder();
		for (int i = 1; i <= 3; i++)
			bulk.append("{\"index\":{\"_index\":\"weblogs\"}}\n{\"@timestamp\":").append(1700000000000L + i)
					.append(",\"host\":\"web-").append(i).append("\",\"message\":\"GET /page").append(i).append("\"}\n");
		assertEquals(200, TestNode.call("POST", "/_bulk?refresh=true", bulk.toString()).status());

		TestNode.Response r = TestNode.call("POST", "/netforest/weblogs/_msearch", "{}\n"
				+ "{\"query\":{\"bool\":{\"filter\":[{\"query_string\":{\"query\":\"*\"}},"
				+ "{\"range\":{\"@timestamp\":{\"gte\":1699999999000,\"lte\":1700000001000,\"format\":\"epoch_millis\"}}}]}},"
				+ "\"sort\":[{\"@timestamp\":{\"order\":\"desc\"}}],\"aggs\":{},\"script_fields\":{},"
				+ "\"query_context\":{\"request_id\":\"plain-search\",\"query_start_time\":1700000001000,"
				+ "\"query_win_size\":1000,\"query_op\":\"ExecuteSync\"}}\n");

		assertEquals(200, r.status(), r.body());
		JSONObject msr = (JSONObject) ((JSONObject) new JSONParser().parse(r.body())).get("MultiSearchResponse");
		JSONObject hits = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) msr.get("responses")).get(0)).get("hits"));
		Set<String> hosts = new TreeSet<>();
		for (Object hit : (JSONArray) hits.get("hits"))
			hosts.add((String) ((JSONObject) ((JSONObject) hit).get("_source")).get("host"));
		assertEquals(Set.of("web-1", "web-2", "web-3"), hosts);
	}
}
