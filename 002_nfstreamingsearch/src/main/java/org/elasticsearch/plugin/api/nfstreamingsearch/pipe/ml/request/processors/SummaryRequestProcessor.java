/*
 * Shows the saved summary of one model. preProcessAllHits loads the model document through
 * ApplyRequestProcessor.model, which sets the "does not exist" error and returns null when it is
 * absent. If the document is found, one row with its modelName and summary is kept. processHit
 * then puts that row in place of the first input hit through ListModelsRequestProcessor.inPlaceOf,
 * and postProcessAllHits resets count.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.SummaryCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the SUMMARY stage, reading the last index as an Elasticsearch index input: one row
 * with the model's name and its saved summary.
 */
public class SummaryRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	public SummaryRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
		summaryCondition = (SummaryCondition) queryObjectPart.getQueryObject();
	}

	private static final NFLogger logger = NFLogManager.getLogger(ApplyRequestProcessor.class);
	private SummaryCondition summaryCondition;
	private final List<Map<String, Object>> rows = new ArrayList<>();

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {
		// Cleared on each pass so that a row from an earlier pass is not shown again; a missing
		// model leaves the list empty.
		rows.clear();
		Map<String, Object> model = ApplyRequestProcessor.model(this, summaryCondition.getModel());
		if (model != null) {
			// The document must hold both modelName and summary, because Map.of throws
			// NullPointerException on a null value. The HashMap copy lets inPlaceOf add @timestamp
			// to the row.
			rows.add(new HashMap<>(Map.of("modelName", model.get("modelName"), "summary", model.get("summary"))));
		}
	}

	/** The rows replace the first input row; the other input rows are not read. */
	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		// Set to 1 whenever a hit is processed; postProcessAllHits puts it back to 0 for the next
		// pass.
		count = 1;
		return ListModelsRequestProcessor.inPlaceOf(hit, source, rows);
	}

	@Override
	public void postProcessAllHits() {
		count = 0;
	}
}
