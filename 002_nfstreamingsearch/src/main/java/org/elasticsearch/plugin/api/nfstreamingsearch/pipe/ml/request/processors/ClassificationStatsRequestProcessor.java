package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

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
 * Processor for the classification statistics stage; it reads the last index as an Elasticsearch
 * index stream.
 */
public class ClassificationStatsRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
	}

	/**
	 * Uses init instead of a super constructor argument list; the initializer block has already
	 * filled config.
	 */
	public ClassificationStatsRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(ClassificationStatsRequestProcessor.class);
	/**
	 * No code here assigns this field, so the getter returns null.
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
