package org.elasticsearch.plugin.api.nfstreamingsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 17: sample, confusionmatrix and classificationstatistics, run as a user sends them over six
 * rows with an actual and (but for one) a predicted value: cat cat, cat cat, cat dog, dog dog,
 * bird cat, fish -.
 */
class MlStatsJobsTest {

	private static final String PATH = "/netforest/ml17-pred/_msearch";
	private static final List<String> IDS = List.of("1", "2", "3", "4", "5", "6");
	/**
	 * Gives every search its own id.
	 */
	private static int seq;

	@BeforeAll
	static void indexPredictions() {
		TestNode.index("ml17-pred", "",
				"{\"@timestamp\":1700000000001,\"id\":1,\"actual\":\"cat\",\"predicted\":\"cat\"}",
				"{\"@timestamp\":1700000000002,\"id\":2,\"actual\":\"cat\",\"predicted\":\"cat\"}",
				"{\"@timestamp\":1700000000003,\"id\":3,\"actual\":\"cat\",\"predicted\":\"dog\"}",
				"{\"@timestamp\":1700000000004,\"id\":4,\"actual\":\"dog\",\"predicted\":\"dog\"}",
				"{\"@timestamp\":1700000000005,\"id\":5,\"actual\":\"bird\",\"predicted\":\"cat\"}",
				"{\"@timestamp\":1700000000006,\"id\":6,\"actual\":\"fish\"}");
	}

	/** The response of "* | pipes" with the given page size (query_win_size). */
	private static TestNode.Response run(String pipes, int window) {
		TestNode.Response r = TestNode.call("POST", PATH, TestNode.body("* | " + pipes, "ml17-" + seq++, "ExecuteSync", window, ""));
		assertEquals(200, r.status(), r.body());
		return r;
	}

	private static List<JSONObject> rows(String pipes, int window) {
		return TestNode.rows(run(pipes, window));
	}

	/** The ids of the sampled rows: distinct input rows. */
	private static List<String> ids(List<JSONObject> rows) {
		List<String> ids = new ArrayList<>();
		rows.forEach(row -> ids.add(String.valueOf(row.get("id"))));
		// The ids must be a subset of 1..6 with no duplicates.
		assertTrue(IDS.containsAll(ids) && new HashSet<>(ids).size() == ids.size(), ids.toString());
		return ids;
	}

	/** Each confusionmatrix row as "actual bird cat dog", sorted. */
	private static List<String> matrix(int window) {
		List<String> matrix = new ArrayList<>();
		for (JSONObject row : rows("confusionmatrix ( target = \"actual\" , \"predicted\" )", window))
			matrix.add(row.get("actual") + " " + row.get("bird") + " " + row.get("cat") + " " + row.get("dog"));
		// Sorted so the response's row order does not matter.
		return matrix.stream().sorted().toList();
	}

	/** The class and the four figures of the one statistics row, times 10000 and rounded. */
	private static List<Object> stats(List<JSONObject> rows) {
		assertEquals(1, rows.size());
		List<Object> out = new ArrayList<>(List.of(rows.get(0).get("class")));
		for (String f : new String[] { "accuracy", "precision", "recall", "f1" })
			out.add(Math.round((Double) rows.get(0).get(f) * 1e4));
		return out;
	}

	@Test
	void sampleRandomReturnsNRowsOfItsInputOrAllOfThemAndRejectsOtherFunctions() {
		assertEquals(3, ids(rows("sample random = 3", 1000)).size());
		// 50 is more than the six rows, so all six come back.
		assertEquals(6, ids(rows("sample random = 50", 1000)).size());
		JSONObject json = TestNode.json(run("sample weighted = 2", 1000));
		assertEquals("NFException", json.get("SearchResponseCode"));
		assertTrue(json.toString().contains("Unknown sample function: weighted"), json.toString());
	}

	@Test
	void confusionmatrixCountsEachActualValueByPredictedValue() {
		// the fish row has no predicted value and is left out
		assertEquals(List.of("bird 0 1 0", "cat 0 2 1", "dog 0 0 1"), matrix(1000));
	}

	/**
	 * Accuracy: 3 of the 5 rows with a prediction are right, giving 6000. Weighted recall is
	 * (3·2/3 + 1·1 + 1·0) / 5 = 0.6.
	 */
	@Test
	void classificationstatisticsGivesAccuracyAndWeightedPrecisionRecallFmeasure() {
		// precision cat 2/3, dog 1/2, bird 0 weighted 3:1:1 = 0.5; F-measure cat 2/3, dog 2/3, bird 0 = 0.5333
		assertEquals(List.of("Weighted Average", 6000L, 5000L, 6000L, 5333L),
				stats(rows("classificationstatistics ( target = \"actual\" , \"predicted\" )", 1000)));
		// nothing to compare: no row
		assertEquals(List.of(), rows("classificationstatistics ( target = \"actual\" , \"guess\" )", 1000));
	}

	@Test
	void overSeveralPagesEachStageReadsEveryRowSoFarAndTheTailOnlyItsLastResult() {
		// a page of 2 rows: three passes
		assertEquals(3, ids(rows("sample random = 3", 2)).size());
		// With 2-row pages, the results must equal those of the single 1000-row page.
		assertEquals(List.of("bird 0 1 0", "cat 0 2 1", "dog 0 0 1"), matrix(2));
		assertEquals(List.of("Weighted Average", 6000L, 5000L, 6000L, 5333L),
				stats(rows("classificationstatistics ( target = \"actual\" , \"predicted\" )", 2)));
	}
}
