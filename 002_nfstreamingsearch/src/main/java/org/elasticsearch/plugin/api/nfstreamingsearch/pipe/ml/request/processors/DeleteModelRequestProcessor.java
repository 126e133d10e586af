/*
 * Deletes a saved model by name. preProcessAllHits first looks the document up through
 * ApplyRequestProcessor.model, which sets the "does not exist" error when it is absent. When the
 * document exists, it deletes it and records one row holding the model name and the lowercase
 * result of the delete. processHit sets count to 1 and hands the first input hit, with those rows,
 * to ListModelsRequestProcessor.inPlaceOf. postProcessAllHits sets count back to 0.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.DeleteModelCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the delete model stage; it searches the last index and takes its input from an
 * Elasticsearch index. It deletes the model's document and gives one row with the outcome.
 */
public class DeleteModelRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	public DeleteModelRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
		deleteModelCondition = (DeleteModelCondition) queryObjectPart.getQueryObject();
	}

	private static final NFLogger logger = NFLogManager.getLogger(DeleteModelRequestProcessor.class);
	private DeleteModelCondition deleteModelCondition;
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public DeleteModelCondition getDeleteModelCondition() {
		return deleteModelCondition;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {
		// Cleared on each pass so that an earlier pass's row is not emitted again. When the model
		// is missing no row is added, and the first hit gets an empty row list.
		rows.clear();
		String name = deleteModelCondition.getModel();
		if (ApplyRequestProcessor.model(this, name) != null) {
			NodeClient client = getMsrc().getClient();
			// IMMEDIATE refresh makes the deletion visible to searches at once, so a following
			// list of models no longer shows the model. The HashMap copy is needed because
			// inPlaceOf puts @timestamp into each row, and a Map.of map rejects puts.
			rows.add(new HashMap<>(Map.of("modelName", name, "result", client.prepareDelete().setIndex(client.settings().get("ml.model.index")).setId(name)
					.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get().getResult().getLowercase())));
		}
	}

	/** The rows replace the first input row; the other input rows are not read. */
	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		// Set on each processed hit; postProcessAllHits resets it to 0 after the pass.
		count = 1;
		return ListModelsRequestProcessor.inPlaceOf(hit, source, rows);
	}

	@Override
	public void postProcessAllHits() {
		count = 0;
	}
}
