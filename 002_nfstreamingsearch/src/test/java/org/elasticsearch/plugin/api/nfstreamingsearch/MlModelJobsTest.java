/*
 * Fits, applies, summarises, lists and deletes saved models through the plugin's pipe commands,
 * and checks what lands in .ml_models and .ml_stats. Tests run by their @Order values because
 * later ones read what earlier ones saved: ml16dt from order 1 is summarised in 3 and chunked in
 * 6, and ml16lr is deleted in 5. Both indexes are filled once before any test, and every query is
 * sent as "* | pipes" under a fresh session id.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Issues 16 and 17 (model commands): fit and apply with each algorithm, summary, listmodels and
 * deletemodel, run as a user sends them (POST /netforest/{index}/_msearch, ExecuteSync). The
 * models are saved in es-home's ml.model.index, .ml_models.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MlModelJobsTest {

	/**
	 * Counter behind the "ml16-N" ids, so no two requests share a session.
	 */
	private static int seq;

	@BeforeAll
	static void indexRows() {
		// Small a with large b is "yes" and large a with small b is "no", so the two classes split
		// cleanly on either feature.
		TestNode.index("ml16-train", "", docs("1,5,yes", "2,6,yes", "1.5,4,yes", "2.5,5,yes", "8,1,no", "9,2,no", "7.5,1.5,no", "8.5,0.5,no"));
		// Each unseen row lies on its label's side of that split, so every classifier should get
		// all three right.
		TestNode.index("ml16-new", "", docs("1.2,5.5,yes", "8.8,1.2,no", "2.2,4.5,yes"));
	}

	/** Documents {a, b, label, y = 2a - 3b + 1} from "a,b,label", one a second. */
	private static String[] docs(String... rows) {
		String[] docs = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			String[] v = rows[i].split(",");
			// y is an exact linear function of a and b: "1,5,yes" gives 2*1 - 3*5 + 1 = -12.
			// LinearRegression can therefore fit it with near-zero error.
			double y = 2 * Double.parseDouble(v[0]) - 3 * Double.parseDouble(v[1]) + 1;
			docs[i] = "{\"@timestamp\":" + (1700000000000L + 1000 * i) + ",\"a\":" + v[0] + ",\"b\":" + v[1] + ",\"label\":\"" + v[2]
					+ "\",\"y\":" + y + "}";
		}
		return docs;
	}

	private static TestNode.Response run(String index, String pipes) {
		TestNode.Response r = TestNode.search("/netforest/" + index + "/_msearch", "* | " + pipes, "ml16-" + seq++, "ExecuteSync");
		assertEquals(200, r.status(), r.body());
		return r;
	}

	private static List<JSONObject> rows(String index, String pipes) {
		TestNode.Response r = run(index, pipes);
		// Demanding a MultiSearchResponse makes an NFException answer fail here instead of looking
		// like an empty result.
		assertEquals("MultiSearchResponse", TestNode.json(r).get("SearchResponseCode"), r.body());
		return TestNode.rows(r);
	}

	/** The saved model document, or null. */
	private static JSONObject saved(String model) {
		// Elasticsearch's GET answer has no _source when the document is missing, which is how
		// saved returns null.
		return (JSONObject) TestNode.json(TestNode.call("GET", "/.ml_models/_doc/" + model, null)).get("_source");
	}

	/** Each row's predicted_<target> against its actual value. */
	private static void assertPredicted(String target, List<JSONObject> rows) {
		assertEquals(3, rows.size());
		for (JSONObject row : rows) {
			// The numeric target is compared within 0.001; class labels must match exactly.
			if (target.equals("y"))
				assertEquals((Double) row.get("y"), (Double) row.get("predicted_y"), 1e-3, row.toJSONString());
			else
				assertEquals(row.get("label"), row.get("predicted_label"), row.toJSONString());
		}
	}

	@Test
	@Order(1)
	void fitThenApplyEachAlgorithm() {
		// Each triple is algorithm, target field and model name.
		String[][] fits = { { "DecisionTree", "label", "ml16dt" }, { "LogisticRegression", "label", "ml16lr" }, { "LinearRegression", "y", "ml16lin" } };
		for (String[] fit : fits) {
			// fit passes the rows through unchanged, so all 8 training rows come back.
			assertEquals(8, rows("ml16-train", "fit " + fit[0] + " " + fit[1] + " from a, b into " + fit[2]).size());
			JSONObject saved = saved(fit[2]);
			// feature_variables holds the target first and then the features, comma-joined, for
			// example "label,a,b".
			assertEquals(List.of(fit[0], fit[1], fit[1] + ",a,b"), List.of(saved.get("algorithm"), saved.get("targetVar"), saved.get("feature_variables")));
			assertPredicted(fit[1], rows("ml16-new", "apply \"" + fit[2] + "\""));
			// apply also saves the model's statistics on these rows, the newest in .ml_stats
			JSONObject hits = (JSONObject) TestNode.json(TestNode.call("GET", "/.ml_stats/_search?size=1&sort=@timestamp:desc", null)).get("hits");
			JSONObject stats = (JSONObject) ((JSONObject) ((JSONArray) hits.get("hits")).get(0)).get("_source");
			// Regression reports meanAbsError, near 0 for the exact linear y. Classifiers report
			// accuracy, 1.0 on the three well-separated rows.
			if (fit[1].equals("y"))
				assertEquals(0, (Double) stats.get("meanAbsError"), 1e-3);
			else
				assertEquals(1.0, stats.get("accuracy"));
		}
	}

	@Test
	@Order(2)
	void unknownAlgorithmSavesNoModel() {
		assertEquals(8, rows("ml16-train", "fit RandomForest label from a, b into ml16rf").size());
		assertEquals(null, saved("ml16rf"));
	}

	@Test
	@Order(3)
	void summaryGivesTheSavedSummary() {
		List<JSONObject> rows = rows("ml16-train", "summary \"ml16dt\"");
		assertEquals(1, rows.size());
		assertEquals("ml16dt", rows.get(0).get("modelName"));
		// The DecisionTree summary text begins with the "J48 pruned tree" heading.
		assertTrue(((String) rows.get(0).get("summary")).startsWith("J48 pruned tree"), rows.toString());
	}

	@Test
	@Order(4)
	void listmodelsGivesTheSavedModels() {
		List<String> names = new ArrayList<>();
		for (JSONObject row : rows("ml16-train", "listmodels")) {
			names.add((String) row.get("modelName"));
			// listmodels rows carry the model name but not the stored model body.
			assertFalse(row.containsKey("model"), row.toJSONString());
		}
		// containsAll rather than equality, because other saved models may sit in .ml_models too.
		assertTrue(names.containsAll(List.of("ml16dt", "ml16lr", "ml16lin")), names.toString());
	}

	@Test
	@Order(5)
	void deletemodelRemovesTheModel() {
		List<JSONObject> rows = rows("ml16-train", "deletemodel ml16lr");
		assertEquals(1, rows.size());
		assertEquals(List.of("ml16lr", "deleted"), List.of(rows.get(0).get("modelName"), rows.get(0).get("result")));
		assertEquals(null, saved("ml16lr"));
	}

	/** A model saved in chunks (as MLIntegration saves one over 32766 characters) applies; a missing one is an error. */
	@Test
	@Order(6)
	void applyReadsAChunkedModelAndReportsAMissingOne() {
		// ml16dt's document is copied with its model text moved into fields "0" and "1", split at
		// character 1000. That needs the text to be longer than 1000 characters, or substring
		// throws. refresh=true makes the new document visible to the next search.
		JSONObject chunked = saved("ml16dt");
		String model = (String) chunked.remove("model");
		chunked.put("0", model.substring(0, 1000));
		chunked.put("1", model.substring(1000));
		TestNode.call("PUT", "/.ml_models/_doc/ml16chunked?refresh=true", chunked.toJSONString());
		assertPredicted("label", rows("ml16-new", "apply \"ml16chunked\""));

		// A missing model gives the same error reason for both apply and deletemodel.
		for (String pipes : List.of("apply \"ml16none\"", "deletemodel ml16none")) {
			JSONObject json = TestNode.json(run("ml16-new", pipes));
			assertEquals("NFException", json.get("SearchResponseCode"), pipes);
			assertEquals("Model ml16none does not exist", ((JSONObject) json.get("NFSearchException")).get("reason"), pipes);
		}
	}

	/** Windows of 4 rows, each of one class: one model is still trained on all the rows. */
	@Test
	@Order(7)
	void fitTrainsOnAllWindows() {
		// With a page size of 4 over 8 rows ordered by timestamp, each page holds only "yes" or
		// only "no" rows. Predicting both labels afterwards shows the one model saw every page.
		assertEquals(8, TestNode.rows(TestNode.call("POST", "/netforest/ml16-train/_msearch",
				TestNode.body("* | fit DecisionTree label from a, b into ml16win", "ml16-win", "ExecuteSync", 4, ""))).size());
		assertPredicted("label", rows("ml16-new", "apply \"ml16win\""));
	}
}
