package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.SampleCountCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.sort.ScriptSortBuilder.ScriptSortType;
import org.elasticsearch.search.sort.SortBuilders;

/**
 * Processor for the SAMPLE stage: it searches all indices of the previous stage with an
 * Elasticsearch index input stream, so each pass samples every row so far.
 */
public class SampleRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);

	}

	/**
	 * Setup is done by init with the query part, context and previous link.
	 */
	public SampleRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		sampleCountCondition = (SampleCountCondition) queryObjectPart.getQueryObject();
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(SampleRequestProcessor.class);
	/**
	 * The sample function and the number of rows, from the query part.
	 */
	public SampleCountCondition sampleCountCondition;

	/**
	 * random: the rows come in random order and the first N are kept. Later stages read only this
	 * stage's newest sample, and as many rows as it holds; the random sort stays on the shared
	 * request, so they list the sample in random order too.
	 */
	@Override
	protected void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		super.modifySearchRequestPerConstruct(searchRequest);
		if (!"random".equals(sampleCountCondition.getSampleFunction()))
			getMsrc().setNFException(new NFSearchException("Unknown sample function: " + sampleCountCondition.getSampleFunction()));
		SearchSourceUtil.removeSorts(searchRequest.source());
		searchRequest.source().sort(SortBuilders.scriptSort(new Script("Math.random()"), ScriptSortType.NUMBER));
		searchRequest.source().size(Integer.parseInt(sampleCountCondition.getDocCount()));
		InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, getConstructName(), null);
		searchipr.addAttr("SearchOnIndices", "LASTINDEX");
		sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
		if ((registeredCapAttrMap.get("Size") == null) || (registeredCapAttrMap.get("Size").get("Modify_Join_Size") == null)) {
			InterProcessorRequest sizeipr = new InterProcessorRequest("Size", null, getConstructName(), null);
			sizeipr.addAttr("Modify_Size", sampleCountCondition.getDocCount());
			sendInterProcessorRequest(sizeipr, InterProcessorRequest.Where.AFTERINCHAIN);
		}
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
		

	}

	@Override
	public void preProcessAllHits() {


	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		return hit;
	}

	@Override
	public void postProcessAllHits() {
		
	}
}
