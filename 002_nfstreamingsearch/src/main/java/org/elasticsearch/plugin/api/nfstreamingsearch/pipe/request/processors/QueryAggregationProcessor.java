/*
 * Runs a construct that searches all indices and asks for aggregations, reusing the original
 * search request held by the shared msrc object. executeAndGetDocsForWindow sets paging on the
 * request. It then returns the response already held by the chain input stream, or, when the
 * previous construct left temporary indices, points the request at them and searches again through
 * that stream. sendResponse hands the input stream's multi-search response back to msrc. Hits pass
 * through processHit unchanged.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.SearchResultESInputStream;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

public class QueryAggregationProcessor extends QueryConstructProcessor implements SortCapability {
    
    private static final NFLogger logger = NFLogManager.getLogger(QueryAggregationProcessor.class);
    
    public QueryAggregationProcessor(QueryObjectPart queryObjectPart,QueryCtx ctx, QueryConstructProcessor prev) {
        config.put(ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
        config.put(ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
        super.init(queryObjectPart,ctx, prev);
    }
    
    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
        // The aggregation changes are applied to the original request fetched from msrc, with the
        // boolean flags passed on as given; the searchRequest argument is used only to look it up.
        SearchRequest origRequest = getMsrc().getOriginalSearchRequest(searchRequest, true, false);
        super.modifySearchRequestPerConstructAggregation(origRequest, false, true, true, true);
    }
    
    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }
    
    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
        return hit;
    }

    @Override
    public void preProcessAllHits() {
    }

    @Override
    public void postProcessAllHits() {
    }
    
    @Override
    public void sendResponse() {
        // The cast requires the input stream to be a SearchResultESInputStream; any other type
        // throws ClassCastException.
        SearchResultESInputStream esis = (SearchResultESInputStream) getChainInputStream();
        this.getMsrc().setMsr(esis.getMsresponse());
    }
    
    public MultiSearchResponse executeAndGetDocsForWindow(SearchRequest request, final NodeClient client, final int fromdoc, final int size) {
        modifySearchRequestPerConstruct(request);

        // A fromdoc of -1 leaves the request's existing offset alone, while size is set in every
        // case.
        if(fromdoc!=-1) {
            request.source().from(fromdoc);
        }
        request.source().size(size);
        
        logger.debug("Running query aggregate processor  with request: {}", request);
        
        if (getRequestChainPrev().getChainOutputStream() == null || getRequestChainPrev().getChainOutputStream().getTempIndexList().isEmpty()) {
            // no temp indices from the previous construct: return the current response without searching again
            return this.getChainInputStream().getMsresponse();
        } else {
            modifyRequestIndices(request);
            logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!REQUEST WHEN EXECUTING QUERYAGGREGATE IN EXECUTEANDGETDOCS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! \n\n" + request + "#################################################\n\n");

            // The input stream runs the search itself and keeps the result, which is then read
            // back from it.
            this.getChainInputStream().ingestDataFromPipeline(request, client);
            return this.getChainInputStream().getMsresponse();
        }
    }
    
    @Override
    public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {
        // The qstr argument is not used; the string is rebuilt from the first query object in
        // msrc. For a query of status:500 it becomes "* OR (status:500)". For a multi-query only
        // the first entry is used, and any other type passes null to the parent.
        String queryString = null;
        QueryObjectPart queryObjectPart = (QueryObjectPart) this.getMsrc().getQueryObjectList().get(0);
        if (queryObjectPart.getQueryTypeName() == QueryObjectPart.QueryObjectType.QUERY) {
            queryString = "* OR (" + queryObjectPart.getQueryObject().toString() + ")";
        } else if (queryObjectPart.getQueryTypeName() == QueryObjectPart.QueryObjectType.MULTIQUERYREXEVAL) {
            List<Object> queries = (List<Object>) queryObjectPart.getQueryObject();
            queryString = "* OR (" + queries.get(0).toString() + ")";
        }
        super.modifyQueryStringPerConstruct(request, queryString);
    }
}
