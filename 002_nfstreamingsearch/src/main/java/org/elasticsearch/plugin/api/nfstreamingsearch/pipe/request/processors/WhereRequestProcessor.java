/*
 * Applies a where condition by adding its script as a filter on the search request's bool query,
 * so Elasticsearch does the matching and hits pass through unchanged. The constructor takes the
 * script from the parsed query object and configures the processor to search the last index from
 * an Elasticsearch index input before initialising the base class.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.script.Script;

public class WhereRequestProcessor extends QueryConstructProcessor {

	/**
	 * Wrapped in a new ScriptQueryBuilder each time the request is modified.
	 */
	private Script script;

	public WhereRequestProcessor(QueryObjectPart queryobjectpart, QueryCtx ctx, RequestChainBase prev) {
		// Set the configs of this processor
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		script = (Script) queryobjectpart.getQueryObject();

		super.init(queryobjectpart, ctx, prev);
	}

	private final static NFLogger logger = NFLogManager.getLogger(WhereRequestProcessor.class);

	@Override
	public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		// The cast below expects the query left by this base call to be a BoolQueryBuilder; any
		// other query type throws ClassCastException.
		super.modifySearchRequestPerConstructAggregation(searchRequest, true, true, true);
		// Add script with query filters

		ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(script);
		((BoolQueryBuilder) searchRequest.source().query()).filter().add(scriptQueryBuilder);
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest searchRequest, NodeClient client) {
		super.QCPIngestDataFromPipeline(searchRequest, client);
	}

	@Override
	public void preProcessAllHits() {
	}

	@Override
	public void postProcessAllHits() {
	}

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
		// No per-hit work is needed, since the script filter already kept non-matching documents
		// out of the results.
		return hit;
	}
}
