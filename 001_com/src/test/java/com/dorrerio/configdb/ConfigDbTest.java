/*
 * Tests the config DB library against a Mongo server stub. The tests cover the repository's single
 * and bulk CRUD calls, filters, projections, sorting, paging, aggregation, change streams with
 * resume token files, and a refused login. start writes nosqlConfiguration.properties into a
 * temporary work folder, points NS_WDIR at it and clears ConfigDBUtil.workPath, so the library
 * reads the new folder. Most tests use a collection of their own; the two change stream tests both
 * use watched. LicenceClientTest reuses start, stop and repo.
 */
package com.dorrerio.configdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.changestream.MongoDbChangeStream;
import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.changestream.constants.ChangeStreamOperationTypeEnum;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.configdb.util.ConfigDBUtil;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.netforest.stubs.mongo.MongoStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config-db jobs as a caller runs them: NS_WDIR points at a work folder whose
 * nosqlConfiguration.properties names the Mongo stand-in. The library's settings are static, so
 * the whole class shares one stand-in and one work folder.
 */
public class ConfigDbTest {

	static final String PASSWORD = "s3cret";

	public static MongoStub mongo;
	static Path work;
	public static CrudRepository repo;

	/** Also the config DB of other test classes, which call it from their own @BeforeAll. */
	@BeforeAll
	public static void start(@TempDir Path tmp) throws IOException {
		// The user and password must match what writeConfig puts in the properties file.
		mongo = MongoStub.start("appuser", PASSWORD, 0);
		work = tmp.resolve("work");
		// The properties file and the resume token files both live in webapps/sys under the work
		// folder.
		Files.createDirectories(work.resolve("webapps/sys"));
		writeConfig(PASSWORD);
		System.setProperty("NS_WDIR", work.toString());
		// Clearing the static path makes the library resolve NS_WDIR again, not a path kept from
		// an earlier start.
		ConfigDBUtil.workPath = null;
		repo = DBManagerFactory.getDBManagerInstance().getRepository();
	}

	@AfterAll
	public static void stop() {
		mongo.stop();
	}

	static void writeConfig(String password) throws IOException {
		// wrongPasswordIsRefused rewrites this file with a bad password and then restores it.
		Files.writeString(work.resolve("webapps/sys/nosqlConfiguration.properties"), "DBType=MONGO\nHost=127.0.0.1\nPort=" + mongo.port()
				+ "\nUserName=appuser\nPassword=" + password + "\nAuthDB=admin\nDBName=config_db\n");
	}

	static JSONObject at(JSONArray arr, int i) {
		return (JSONObject) arr.get(i);
	}

	static String insert(String coll, String json) {
		// insert answers with a status and the new document's _id as a string.
		return (String) repo.insert(coll, json, null).get("_id");
	}

	@Test
	void insertAndCount() {
		JSONObject res = repo.insert("people", "{\"name\":\"ann\",\"tags\":[\"a\"]}", null);
		assertEquals(true, res.get("status"));
		assertEquals("ann", repo.findById("people", (String) res.get("_id"), null).get("name"));
		assertEquals(1L, repo.count("people", null).get("documentCount"));
		// Invalid JSON is reported through status false and stores nothing, as the unchanged count
		// shows.
		assertEquals(false, repo.insert("people", "{not json", null).get("status"));
		assertEquals(1L, repo.count("people", null).get("documentCount"));
		assertEquals(true, repo.insert("people", "{\"_id\":\"bob\"}", null).get("status"));
		// A second insert with the same explicit _id is refused.
		assertEquals(false, repo.insert("people", "{\"_id\":\"bob\"}", null).get("status"));
	}

	@Test
	void findFilterProjectionSortLimitSkip() {
		List<String> ids = new ArrayList<>();
		// Five documents: n from 1 to 5, name i1 to i5, odd true for 1, 3 and 5.
		for (int n = 1; n <= 5; n++)
			ids.add(insert("items", "{\"n\":" + n + ",\"name\":\"i" + n + "\",\"odd\":" + (n % 2 == 1) + "}"));
		// Matches n = 3, 4 and 5.
		assertEquals(3, repo.findByFilter("items", "{\"n\":{\"$gte\":3}}", null).size());
		JSONObject projected = at(repo.findByFilter("items", "{\"n\":2}", "name", null), 0);
		// The projection keeps _id along with name, so these are the only two keys.
		assertEquals(List.of("_id", "name"), projected.keySet().stream().sorted().toList());
		assertEquals("i2", projected.get("name"));
		// Descending order gives 5, 4, 3, 2, 1; skipping 1 and taking 2 leaves 4 and 3.
		JSONArray page = repo.findSortLimit("items", "n", "desc", 2, 1, null);
		assertEquals(List.of(4L, 3L), List.of(at(page, 0).get("n"), at(page, 1).get("n")));
		// The odd documents in descending order are 5, 3 and 1; the limit of 2 keeps 5 and 3.
		JSONArray odd = repo.findByFilterSortLimit("items", "{\"odd\":true}", "n", "desc", 2, null);
		assertEquals(List.of(5L, 3L), List.of(at(odd, 0).get("n"), at(odd, 1).get("n")));
		// ids are added in insert order, so index 3 holds the id of i4.
		assertEquals(ids.get(3), repo.getDocumentId("items", "{\"name\":\"i4\"}", null));
		assertEquals(2, repo.findAllByID("items", ids.subList(0, 2), null).size());
		// An unknown order such as "up" gives an array whose first object has status false, not an
		// exception.
		assertEquals(false, at(repo.findSort("items", "n", "up", null), 0).get("status"));
	}

	@Test
	void update() {
		String id = insert("docs", "{\"name\":\"a\",\"v\":1}");
		// Update by id replaces the whole document, so v is gone afterwards.
		assertEquals(true, repo.update("docs", id, "{\"name\":\"b\"}", null).get("status"));
		JSONObject replaced = repo.findById("docs", id, null);
		assertEquals("b", replaced.get("name"));
		assertFalse(replaced.containsKey("v"));
		// Matches the one document whose name is the string b.
		assertEquals(1L, repo.updateByProperty("docs", "name", "b", "string", "{\"v\":2}", null, true).get("updatedCount"));
		JSONObject filter = (JSONObject) JSONValue.parse("{\"name\":\"b\"}");
		// This overload takes the database second and a filter object; the next check shows that v
		// became 3 on the same document.
		assertEquals(1L, repo.update("docs", null, filter, (JSONObject) JSONValue.parse("{\"v\":3}")).get("updatedCount"));
		assertEquals(3L, repo.findById("docs", id, null).get("v"));
		// A freshly made ObjectId matches no document, so the update reports status false.
		assertEquals(false, repo.update("docs", new ObjectId().toHexString(), "{\"name\":\"c\"}", null).get("status"));
	}

	@Test
	void delete() {
		List<String> ids = new ArrayList<>();
		for (int n = 1; n <= 5; n++)
			ids.add(insert("trash", "{\"n\":" + n + "}"));
		// Removes n = 1; the repeat finds nothing and reports false.
		assertEquals(true, repo.deleteById("trash", ids.get(0), null).get("status"));
		assertEquals(false, repo.deleteById("trash", ids.get(0), null).get("status"));
		// Removes n = 4 and 5; then ids[1] removes n = 2, and delete with no filter removes the
		// last one, n = 3.
		assertEquals(2L, repo.deleteByFilter("trash", "{\"n\":{\"$gt\":3}}", null).get("deletedDocCount"));
		assertEquals(1L, repo.deleteAll("trash", ids.subList(1, 2), null).get("deletedCount"));
		assertEquals(1L, repo.delete("trash", null).get("deletedDocCount"));
		assertEquals(0L, repo.count("trash", null).get("documentCount"));
	}

	@Test
	void aggregate() {
		for (int n = 1; n <= 4; n++)
			insert("sales", "{\"kind\":\"" + (n % 2 == 0 ? "even" : "odd") + "\",\"n\":" + n + "}");
		// The match keeps 2, 3 and 4; grouping gives even 2 + 4 = 6 and odd 3; sorting by _id puts
		// even first. Totals are read as Number because the sum's integer type can vary.
		JSONArray res = repo.aggregate("sales",
				"[{\"$match\":{\"n\":{\"$gt\":1}}},{\"$group\":{\"_id\":\"$kind\",\"total\":{\"$sum\":\"$n\"}}},{\"$sort\":{\"_id\":1}}]", null);
		assertEquals(2, res.size());
		assertEquals("even", at(res, 0).get("_id"));
		assertEquals(6L, ((Number) at(res, 0).get("total")).longValue());
		assertEquals(3L, ((Number) at(res, 1).get("total")).longValue());
	}

	@Test
	void filledMethods() {
		// The invalid entry gets "-1" in its slot, while valid ones get 24-character hex ids in
		// input order.
		String[] ids = repo.insert("bulk", new String[] { "{\"k\":1}", "not json", "{\"k\":2}" }, null);
		assertEquals("-1", ids[1]);
		assertTrue(ids[0].matches("[0-9a-f]{24}") && ids[2].matches("[0-9a-f]{24}"));
		JSONArray more = (JSONArray) JSONValue.parse("[{\"k\":3},{\"k\":4}]");
		String[] moreIds = repo.insert("bulk", more, null);
		assertEquals(4L, repo.count("bulk", null).get("documentCount"));
		assertTrue(repo.existsById("bulk", moreIds[1], null));
		assertFalse(repo.existsById("bulk", new ObjectId().toHexString(), null));
		assertEquals(4, repo.findAll("bulk", null).length);
		assertTrue(repo.findAll("bulk", null)[0].contains("\"k\":1"));

		// The (String) cast selects the overload that answers with a JSON string.
		assertTrue(repo.update("bulk", ids[0], (JSONObject) JSONValue.parse("{\"k\":10}"), (String) null).contains("\"status\":true"));
		// Updates pair the ids with the documents by position and answer with one result per id.
		JSONArray results = (JSONArray) JSONValue.parse(repo.update("bulk", new String[] { ids[2], moreIds[0] }, new String[] { "{\"k\":20}", "{\"k\":30}" }, null));
		assertEquals(List.of(true, true), List.of(at(results, 0).get("status"), at(results, 1).get("status")));
		results = (JSONArray) JSONValue.parse(repo.update("bulk", new String[] { moreIds[1] }, (JSONArray) JSONValue.parse("[{\"k\":40}]"), null));
		assertEquals(true, at(results, 0).get("status"));
		// Expected k values: ids[0] 10, ids[2] 20, moreIds[0] 30, moreIds[1] 40; ascending order
		// shows that every update took effect.
		long[] ks = repo.findSort("bulk", "k", "asc", null).stream().mapToLong(o -> (Long) ((JSONObject) o).get("k")).toArray();
		assertArrayEquals(new long[] { 10, 20, 30, 40 }, ks);

		// This two-argument deleteAll empties the collection and answers with a JSON string.
		JSONObject deleted = (JSONObject) JSONValue.parse(repo.deleteAll("bulk", null));
		assertEquals(4L, deleted.get("deletedDocCount"));
		assertEquals(0L, repo.count("bulk", null).get("documentCount"));
	}

	/** Ends the watcher's endless loop: an Error passes its catch (Exception). */
	static class StopWatching extends Error {
	}

	/**
	 * Watches only delete operations on the watched collection and records each one as
	 * "delete:<hex id>".
	 */
	static class DeleteWatcher extends MongoDbChangeStream {
		final List<String> seen = new CopyOnWriteArrayList<>();
		volatile boolean stop;

		DeleteWatcher() {
			super(ChangeStreamEnum.MONITOR, "watched", new ArrayList<>(List.of(ChangeStreamOperationTypeEnum.delete)));
		}

		static DeleteWatcher started() {
			DeleteWatcher watcher = new DeleteWatcher();
			// As a daemon, a watcher that never ends does not keep the JVM alive; the empty
			// handler drops the StopWatching thrown to end it.
			watcher.setDaemon(true);
			watcher.setUncaughtExceptionHandler((t, e) -> { });
			watcher.start();
			return watcher;
		}

		@Override
		public void handleChange(ChangeStreamDocument<Document> event) {
			// stop is checked only when an event arrives, so the watcher ends on the next delete
			// after the flag is set.
			if (stop)
				throw new StopWatching();
			seen.add(event.getOperationTypeString() + ":" + event.getDocumentKey().getObjectId("_id").getValue().toHexString());
		}
	}

	/** The stream opens in the background: insert and delete until the watcher shows the effect. */
	static void deleteUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about 10 seconds; each round creates one delete event and
		// stops early once done holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			repo.deleteById("watched", insert("watched", "{\"i\":" + i + "}"), null);
			Thread.sleep(100);
		}
	}

	@Test
	void changeStreamDeliversDeleteAndWritesToken() throws Exception {
		Path token = work.resolve("webapps/sys/ResumeTokenMONITOR_watched_resumeToken.json");
		DeleteWatcher watcher = DeleteWatcher.started();
		try {
			deleteUntil(() -> !watcher.seen.isEmpty());
			assertTrue(watcher.seen.get(0).startsWith("delete:"), watcher.seen.toString());
			// Waits up to about 5 seconds for the stream to write a token that contains _data.
			for (int i = 0; i < 50 && !(Files.exists(token) && Files.readString(token).contains("_data")); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(token).contains("_data"));
		} finally {
			watcher.stop = true;
			// Further deletes deliver the event that makes handleChange throw and end the thread.
			deleteUntil(() -> !watcher.isAlive());
		}
		assertFalse(watcher.isAlive());
	}

	@Test
	void changeStreamStartsAnewAfterTruncatedToken() throws Exception {
		// The token file is cut off mid-value; the watcher must still start and deliver deletes.
		Files.writeString(work.resolve("webapps/sys/ResumeTokenMONITOR_watched_resumeToken.json"), "{\"_data\":\"82");
		DeleteWatcher watcher = DeleteWatcher.started();
		try {
			deleteUntil(() -> !watcher.seen.isEmpty());
			assertFalse(watcher.seen.isEmpty());
		} finally {
			watcher.stop = true;
			deleteUntil(() -> !watcher.isAlive());
		}
	}

	@Test
	void wrongPasswordIsRefused() throws IOException {
		writeConfig("wrong");
		try {
			// A new database name builds a new manager, which reads the bad password; count then
			// reports status false with an authentication message.
			JSONObject res = DBManagerFactory.getDBManagerInstance("refused_db").getRepository().count("c", "refused_db");
			assertEquals(false, res.get("status"));
			assertTrue(((String) res.get("msg")).contains("authenticating"), res.toString());
		} finally {
			// Managers share one static client: a new manager with the right password replaces it.
			writeConfig(PASSWORD);
			DBManagerFactory.getDBManagerInstance("restored_db");
		}
	}
}
