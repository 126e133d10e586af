package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ApplyCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the APPLY stage; every hook is currently a no-op.
 */
public class ApplyRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);

	}

	/**
	 * Delegates to init rather than a super constructor call; the settings from the initializer
	 * block are already present when init runs.
	 */
	public ApplyRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(ApplyRequestProcessor.class);
	/**
	 * Never assigned here, so the getter returns null.
	 */
	private ApplyCondition applyCondition;

	public ApplyCondition getApplyCondition() {
		return applyCondition;
	}

	@Override
	public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {		

	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source,
			Map<String, DocumentField> fields) {
		return null;
	}

	@Override
	public void postProcessAllHits() {

	}
}
