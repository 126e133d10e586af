/*
 * Drives the plugin's admin REST routes against a test node and checks what those routes leave in
 * the indices. Parser files under the config folder become one document each with a Base64 blob.
 * The knowledge-base JSON is merged with those blobs, default parsers are indexed per agent type,
 * and old date-suffixed and temporary indices are removed by a stored retention. Each test writes
 * its own adm13-prefixed files or indices and calls the routes through call, which requires HTTP
 * 200 even when the body reports an error. Results are read back through docs, byKey and decode.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.NFSearchRestAction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** The admin routes of issue 13: parser and agent-config indices, the knowledge base, old-index cleanup. */
class AdminEndpointsTest {

	/**
	 * Milliseconds in a day, 24 * 3600 * 1000, used to backdate creation times given to onDisk.
	 */
	private static final long DAY = 86_400_000L;

	@Test
	void parserIndexThenKnowledgeBaseJson() throws Exception {
		// The folder path below config/parsers becomes the technology value adm13_web that the
		// search below asks for.
		Path web = Files.createDirectories(TestNode.home().resolve("config/parsers/adm13/web"));
		Files.writeString(web.resolve("input-http.conf"), "input { http {} }\n");
		Files.writeString(web.resolve("grok.conf"), "filter { grok {} }\n");
		// Files.writeString creates no parent folders, so the KBJSON folder must already exist in
		// the test home; filter_path names the technology indexed above.
		Files.writeString(TestNode.home().resolve("config/NFAgentConfig/KBJSON/kbconfig.json"),
				"[\n {\"filter_path\": \"adm13_web\",\n  \"name\": \"web server\"}\n]\n");

		assertEquals("Parsers indexed", call("GET", "/netforest/_parserIndex", null));
		Map<Object, JSONObject> parsers = byKey(docs("parsers_all_index", "technology:adm13_web"), "fname");
		// The input file keeps its name without .conf as lname, while the grok file's lname gets a
		// filter- prefix.
		assertEquals("input-http", parsers.get("input-http.conf").get("lname"));
		assertTrue(parsers.get("grok.conf").get("lname").toString().startsWith("filter-"));
		assertEquals("filter { grok {} }\n", decode(parsers.get("grok.conf").get("blob")));
		// A second run finds the index present and says so instead of indexing again.
		assertEquals("Parsers already indexed.", call("GET", "/netforest/_parserIndex", null));

		assertEquals("KbJson index created", call("GET", "/netforest/_nfagentconfigdump/kbjson", null));
		List<JSONObject> kb = docs("knowledge_based_json", "*");
		assertEquals(1, kb.size());
		assertEquals("web server", kb.get(0).get("name"));
		// The knowledge-base document holds each parser file's blob under the file name plus
		// -blob.
		assertEquals("input { http {} }\n", decode(kb.get(0).get("input-http.conf-blob")));
		assertEquals("filter { grok {} }\n", decode(kb.get(0).get("grok.conf-blob")));
		assertEquals("Kbjson already exists", call("GET", "/netforest/_nfagentconfigdump/kbjson", null));
	}

	@Test
	void defaultParserRebuildsTheAgentTypesIndex() throws Exception {
		Files.writeString(TestNode.home().resolve("config/NFAgentConfig/default/adm13-nf.conf"), "filter { nf {} }\n");
		Files.writeString(TestNode.home().resolve("config/NFAgentConfig/default_forwarder/adm13-fw.conf"), "filter { fw {} }\n");

		assertEquals("Parsers indexed", call("GET", "/netforest/_nfagentconfigdump/defaultparser?agentType=nfagent", null));
		// Without agentType the route acts as for nfagent; running it twice must still leave one
		// document per file.
		assertEquals("Parsers indexed", call("GET", "/netforest/_nfagentconfigdump/defaultparser", null));
		List<JSONObject> nfDocs = docs("nfagent_config_default", "*");
		Map<Object, JSONObject> nf = byKey(nfDocs, "fname");
		// byKey keeps one document per fname, so equal sizes show that no file was indexed twice.
		assertEquals(nf.size(), nfDocs.size(), "one document a file: " + nfDocs);
		assertEquals("filter { nf {} }\n", decode(nf.get("adm13-nf.conf").get("blob")));

		assertEquals("Parsers indexed", call("GET", "/netforest/_nfagentconfigdump/defaultparser?agentType=forwarder", null));
		Map<Object, JSONObject> fw = byKey(docs("forwarder_config_default", "*"), "fname");
		assertEquals("filter { fw {} }\n", decode(fw.get("adm13-fw.conf").get("blob")));
		assertTrue(fw.get("adm13-fw.conf").get("lname").toString().startsWith("filter-"));
		// Other agent types name no index and are refused.
		assertEquals(404, TestNode.call("GET", "/netforest/_nfagentconfigdump/defaultparser?agentType=logstash", null).status());
	}

	@Test
	void oldDateSuffixedIndicesGoByTheStoredRetention() throws Exception {
		long now = System.currentTimeMillis();
		String today = "adm13-app-" + LocalDate.now();
		// Thirty days old with a date suffix: it is kept under the two-month retention and removed
		// under fourteen days.
		onDisk("adm13-app-2020-01-01", now - 30 * DAY);
		// Same age but without a date suffix, so it stays under both settings.
		onDisk("adm13-app-archive", now - 30 * DAY);
		// A temporary index two hours old, expected gone after the startup cleanup, while the
		// freshly created tempindex_adm13_live stays.
		onDisk("tempindex_adm13_left", now - 2 * 3_600_000L);
		// Creating these changes the cluster state, upon which the node imports the indices found on disk.
		TestNode.index(today, "", "{\"n\":1}");
		TestNode.index("tempindex_adm13_live", "", "{\"n\":1}");
		// Waits until the node has imported all three on-disk indices before any cleanup can run.
		awaitStatus(200, "adm13-app-2020-01-01,adm13-app-archive,tempindex_adm13_left");
		// The residual cleanup runs on the plugin's first request after the node starts: as after a restart.
		Field startup = NFSearchRestAction.class.getDeclaredField("cleanupOnStartup");
		startup.setAccessible(true);
		// The field is static, hence null as the target object.
		startup.set(null, true);

		assertEquals("Delete Config Index Updated Successfully",
				call("POST", "/netforest/updatedeleteyml", "{\"unit\":\"month\",\"unit_count\":\"2\"}"));
		assertEquals(404, TestNode.call("HEAD", "/tempindex_adm13_left", null).status());
		assertEquals(200, TestNode.call("HEAD", "/tempindex_adm13_live", null).status());
		// With two months the thirty-day-old index is not old enough, so nothing is deleted.
		assertEquals("Indices not deleted", call("GET", "/netforest/deleteoldindices", null));

		assertEquals("Delete Config Index Updated Successfully",
				call("POST", "/netforest/updatedeleteyml", "{\"unit\":\"days\",\"unit_count\":\"14\"}"));
		assertTrue(call("GET", "/netforest/deleteoldindices", null)
				.endsWith(" Old Indices Deleted using the following parameters :unit-days and unit_count-14"));
		// Removal goes through the cluster, so the test polls instead of checking once.
		awaitStatus(404, "adm13-app-2020-01-01");
		// Today's index and the undated archive both survive the fourteen-day run.
		assertEquals(200, TestNode.call("HEAD", "/" + today + ",adm13-app-archive", null).status());
	}

	@Test
	void retentionUpdateNeedsUnitAndCount() {
		// A missing unit_count still answers 200, but with the generic failure text, unlike the
		// empty unit below, whose message names the cause.
		assertEquals("Error occurred while updating delete config index",
				call("POST", "/netforest/updatedeleteyml", "{\"unit\":\"days\"}"));
		assertEquals("Unit or unit count value cannot be empty | delete config index not updated",
				call("POST", "/netforest/updatedeleteyml", "{\"unit\":\"\",\"unit_count\":\"3\"}"));
	}

	/**
	 * Leaves an index created at {@code created} in the node's data folder, as one from an earlier node
	 * (stock 7.6.2 refuses index.creation_date on create); the node imports it with its metadata.
	 */
	private static void onDisk(String index, long created) throws Exception {
		// The folder name and the index UUID setting take the same fresh value.
		String uuid = UUIDs.randomBase64UUID();
		IndexMetaData.FORMAT.write(IndexMetaData.builder(index).settings(Settings.builder()
				.put(IndexMetaData.SETTING_VERSION_CREATED, Version.CURRENT).put(IndexMetaData.SETTING_INDEX_UUID, uuid)
				.put(IndexMetaData.SETTING_CREATION_DATE, created)).numberOfShards(1).numberOfReplicas(0).build(),
				TestNode.home().resolve("data/nodes/0/indices/" + uuid));
	}

	private static void awaitStatus(int status, String indices) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, about ten seconds, then asserts once more so that a
		// timeout fails with the index names as its message.
		for (int i = 0; i < 100 && TestNode.call("HEAD", "/" + indices, null).status() != status; i++)
			Thread.sleep(100);
		assertEquals(status, TestNode.call("HEAD", "/" + indices, null).status(), indices);
	}

	private static String call(String method, String path, String body) {
		TestNode.Response r = TestNode.call(method, path, body);
		// The admin routes report failures in the body, so a non-200 status fails the test with
		// that body shown.
		assertEquals(200, r.status(), r.body());
		return r.body();
	}

	private static List<JSONObject> docs(String index, String q) {
		// Query-string search for up to 100 hits; only each hit's _source is kept, in hit order.
		JSONObject hits = (JSONObject) TestNode.json(TestNode.call("GET", "/" + index + "/_search?size=100&q=" + q, null)).get("hits");
		List<JSONObject> docs = new ArrayList<>();
		for (Object hit : (JSONArray) hits.get("hits"))
			docs.add((JSONObject) ((JSONObject) hit).get("_source"));
		return docs;
	}

	private static Map<Object, JSONObject> byKey(List<JSONObject> docs, String key) {
		Map<Object, JSONObject> m = new HashMap<>();
		// A later document with the same key replaces an earlier one, and documents lacking the
		// key collect under null.
		for (JSONObject d : docs)
			m.put(d.get(key), d);
		return m;
	}

	private static String decode(Object blob) {
		// Blobs are Base64 text; the decoded bytes become a String in the platform's default
		// charset.
		return new String(Base64.getDecoder().decode(blob.toString()));
	}
}
