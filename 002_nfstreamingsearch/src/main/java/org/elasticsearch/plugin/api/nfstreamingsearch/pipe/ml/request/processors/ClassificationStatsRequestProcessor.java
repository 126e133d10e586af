package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ClassificationStatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the classification statistics stage; it reads all indices of the previous stage
 * as an Elasticsearch index stream, so each pass compares every row so far.
 */
public class ClassificationStatsRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	/**
	 * Uses init instead of a super constructor argument list; the initializer block has already
	 * filled config.
	 */
	public ClassificationStatsRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		classificationStatsCondition = (ClassificationStatsCondition) queryObjectPart.getQueryObject();
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(ClassificationStatsRequestProcessor.class);
	/**
	 * The actual and the predicted field, from the query part.
	 */
	private ClassificationStatsCondition classificationStatsCondition;
	/**
	 * Starts as null and is never set in this class.
	 */
	private MultiSearchResponse multiSearchResponse = null;
	/**
	 * Public and unassigned here; it does not take the request passed to ingestDataFromPipeline.
	 */
	public SearchRequest request;

	public ClassificationStatsCondition getClassificationStatsCondition() {
		return classificationStatsCondition;
	}

	@Override
	protected void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		super.modifySearchRequestPerConstruct(searchRequest);
		ConfusionMatrixRequestProcessor.readAllRows(this, searchRequest);
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		// The first hit carries one row of the figures MLIntegration saves: accuracy, and precision,
		// recall and F-measure averaged over the actual values weighted by their counts (a value
		// never predicted right counts 0), with the first hit's @timestamp so that the row stays in
		// the query's time range. count stops the loop after it.
		this.count = 1;
		hit.setNfHitFlag(true);
		Map<String, Map<String, Long>> matrix = ConfusionMatrixRequestProcessor.matrix(getChainInputStream().iterator(),
				classificationStatsCondition.getTargetVar(), classificationStatsCondition.getPredictedTargetVar());
		Map<String, Long> predictedCounts = new HashMap<>();
		long total = 0, correct = 0;
		for (Map.Entry<String, Map<String, Long>> actual : matrix.entrySet()) {
			for (Map.Entry<String, Long> predicted : actual.getValue().entrySet()) {
				predictedCounts.merge(predicted.getKey(), predicted.getValue(), Long::sum);
				total += predicted.getValue();
				correct += actual.getKey().equals(predicted.getKey()) ? predicted.getValue() : 0;
			}
		}
		double precision = 0, fmeasure = 0;
		for (Map.Entry<String, Map<String, Long>> actual : matrix.entrySet()) {
			long right = actual.getValue().getOrDefault(actual.getKey(), 0L);
			long counted = actual.getValue().values().stream().mapToLong(Long::longValue).sum();
			if (right > 0) {
				double p = (double) right / predictedCounts.get(actual.getKey()), r = (double) right / counted;
				precision += p * counted / total;
				fmeasure += 2 * p * r / (p + r) * counted / total;
			}
		}
		if (total > 0) {
			Map<String, Object> row = new HashMap<>();
			row.put("@timestamp", source.get("@timestamp"));
			row.put("class", "Weighted Average");
			row.put("accuracy", (double) correct / total);
			row.put("precision", precision);
			row.put("recall", (double) correct / total);
			row.put("f1", fmeasure);
			hit.addNfHitSourceMapList(row);
		}
		return hit;
	}

	@Override
	public void postProcessAllHits() {
		this.count = 0;
	}
}
