package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ConfusionMatrixCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the confusion matrix stage, set to read all indices of the previous stage as an
 * Elasticsearch index input, so each pass compares every row so far.
 */
public class ConfusionMatrixRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	/**
	 * Setup goes through init; the config entries from the initializer already exist at that
	 * point.
	 */
	public ConfusionMatrixRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		confusionMatrixCondition = (ConfusionMatrixCondition) queryObjectPart.getQueryObject();
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(ConfusionMatrixRequestProcessor.class);
	/**
	 * The actual and the predicted field, from the query part.
	 */
	private ConfusionMatrixCondition confusionMatrixCondition;

	public ConfusionMatrixCondition getConfusionMatrixCondition() {
		return confusionMatrixCondition;
	}

	/**
	 * Counts of the rows by actual value, then by predicted value; rows missing either field are
	 * left out.
	 */
	static Map<String, Map<String, Long>> matrix(Iterator<NFHit> hits, String targetVar, String predictedTargetVar) {
		Map<String, Map<String, Long>> matrix = new TreeMap<>();
		while (hits.hasNext()) {
			Map<String, Object> source = hits.next().getSourceMap();
			if (source.get(targetVar) != null && source.get(predictedTargetVar) != null)
				matrix.computeIfAbsent(String.valueOf(source.get(targetVar)), k -> new TreeMap<>())
						.merge(String.valueOf(source.get(predictedTargetVar)), 1L, Long::sum);
		}
		return matrix;
	}

	/**
	 * Reads every row so far in one search (the temp indices allow a window of 1000000); later
	 * stages read only this stage's newest result.
	 */
	static void readAllRows(QueryConstructProcessor qcp, SearchRequest searchRequest) {
		searchRequest.source().size(1000000);
		InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, qcp.getConstructName(), null);
		searchipr.addAttr("SearchOnIndices", "LASTINDEX");
		qcp.sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
	}

	@Override
	protected void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		super.modifySearchRequestPerConstruct(searchRequest);
		readAllRows(this, searchRequest);
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		// The first hit carries the whole matrix, one row per value: the actual value under the
		// target field, then the count of each predicted value, and the first hit's @timestamp so
		// that the row stays in the query's time range. count stops the loop after it.
		this.count = 1;
		hit.setNfHitFlag(true);
		Map<String, Map<String, Long>> matrix = matrix(getChainInputStream().iterator(), confusionMatrixCondition.getTargetVar(),
				confusionMatrixCondition.getPredictedTargetVar());
		TreeSet<String> values = new TreeSet<>(matrix.keySet());
		matrix.values().forEach(predicted -> values.addAll(predicted.keySet()));
		for (String actual : values) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("@timestamp", source.get("@timestamp"));
			row.put(confusionMatrixCondition.getTargetVar(), actual);
			for (String predicted : values)
				row.put(predicted, matrix.getOrDefault(actual, Map.of()).getOrDefault(predicted, 0L));
			hit.addNfHitSourceMapList(row);
		}
		return hit;
	}

	@Override
	public void postProcessAllHits() {
		this.count = 0;
	}
}
