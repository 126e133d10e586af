package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.search.SearchHit;

/**
 * Processor for the list models stage; unlike its siblings it holds no condition field. One row a
 * saved model, without the model text.
 */
public class ListModelsRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	/**
	 * Delegates setup to init after the initializer has run.
	 */
	public ListModelsRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(ListModelsRequestProcessor.class);
	private final List<Map<String, Object>> rows = new ArrayList<>();

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {
		rows.clear();
		NodeClient client = getMsrc().getClient();
		for (SearchHit model : client.prepareSearch(client.settings().get("ml.model.index")).setIndicesOptions(IndicesOptions.lenientExpandOpen())
				.setFetchSource(new String[] { "modelName", "algorithm", "targetVar", "feature_variables" }, null).setSize(10000).get().getHits()) {
			rows.add(model.getSourceAsMap());
		}
	}

	/** The rows replace the first input row; the other input rows are not read. */
	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		count = 1;
		return inPlaceOf(hit, source, rows);
	}

	/**
	 * Puts the rows in place of the input row, as stats does; they take its @timestamp, so the time
	 * range of the stages after keeps them.
	 */
	static NFHit inPlaceOf(NFHit hit, Map<String, Object> source, List<Map<String, Object>> rows) {
		rows.forEach(row -> row.put("@timestamp", source.get("@timestamp")));
		hit.setNfHitFlag(true);
		hit.addNfHitSourceMapList(rows);
		return hit;
	}

	@Override
	public void postProcessAllHits() {
		count = 0;
	}
}
