package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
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
 * Elasticsearch index.
 */
public class DeleteModelRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	/**
	 * Calls init after the initializer has put the search index and input stream settings.
	 */
	public DeleteModelRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(DeleteModelRequestProcessor.class);
	/**
	 * Nothing here assigns it, so the getter yields null.
	 */
	private DeleteModelCondition deleteModelCondition;

	public DeleteModelCondition getDeleteModelCondition() {
		return deleteModelCondition;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		return null;
	}

	@Override
	public void postProcessAllHits() {

	}
}
