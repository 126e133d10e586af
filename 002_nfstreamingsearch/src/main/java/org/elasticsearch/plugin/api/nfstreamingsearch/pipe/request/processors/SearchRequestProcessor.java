/*
 * Runs the plain search stage of a query chain and pages through its results with search_after. On
 * its first call execute tells later processors which sorts apply, then runs the base search and
 * marks the query completed once a page yields no hits. A page with no hits does not complete the
 * query when this search follows a join or append, or while msrc reports an append pending.
 * modifySearchRequestPerConstructAggregation takes the last hit's sort values from the previous
 * multi-search response as the next search_after and raises the size for a join. It also replaces
 * the sorts with msrc's list. processHit tags the source index and copies scripted field values
 * into the source map.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.QueryCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;

public class SearchRequestProcessor  extends QueryConstructProcessor {
    private static final NFLogger logger = NFLogManager.getLogger(SearchRequestProcessor.class);
    /**
     * Set false on the first execute, so the sort announcement is sent once per processor.
     */
    private boolean initOnce=true;
    private boolean lokiEnable=false;
    /**
     * Sort values of the last hit seen, kept between pages so a page with no hits resumes from the
     * earlier position.
     */
    private Object [] sortvalues=null;
    public SearchRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, QueryConstructProcessor prev) {
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
        // an append's sub-search keeps its own size
        if (prev instanceof AppendPreRequestProcessor)
            capHandlers.remove("Size");
    }

    @Override
    public int execute(SearchRequest request, NodeClient client) {
        if ( initOnce ) {
            initOnce=false;

            // By default the request's own sorts are announced.
            List<SortBuilder<?>> sbl = request.source().sorts();
            // after a join or append, take the sorts kept in msrc
            if(this.getRequestChainPrev() instanceof JoinPreRequestProcessor || this.getRequestChainPrev() instanceof AppendPreRequestProcessor) {
                sbl =this.getMsrc().getSbl();
            }
            // The sorts are wrapped and sent as a "Sort" request to the processors after this one
            // in the chain.
            SortCapability.SortsAsObject sobj = new SortCapability.SortsAsObject(sbl);
            InterProcessorRequest ipr = new InterProcessorRequest("Sort", null, this.getConstructName(), null);
            ipr.addAttr("SortOn", sobj);
            this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }

        lokiEnable = client.settings().getAsBoolean("loki.enabled",false);
         super.execute(request, client);
        // check to see if exhausted (a join/append sub-search that found nothing does not end the query, nor do main rows an append's sub-search outlasts)
        if ( this.getChainInputStream().getProcessedHits() <= 0L && !(this.getRequestChainPrev() instanceof JoinPreRequestProcessor || this.getRequestChainPrev() instanceof AppendPreRequestProcessor) && !this.getMsrc().isAppendPending()) {
            // Status is set both on the query context and on msrc's query, and 0 is returned
            // instead of the 1 that a stage with hits returns.
            this.getMsrc().getQuery_ss().qc.setQs(QueryCtx.QueryStatus.COMPLETED);
            this.getMsrc().getQuery_ss().qs = QueryCtx.QueryStatus.COMPLETED;
            return 0;
        }
        return 1;
    }

    @Override
    protected void modifySearchRequestPerConstructAggregation(SearchRequest searchRequest, boolean removeAggregation,
            boolean removeScriptedFields, boolean removeSearchAfter) {
        // A null multi-search response leaves search_after and scripted fields untouched apart
        // from the removal flag.
        MultiSearchResponse msr = this.getChainInputStream().getMsresponse();
        if ( msr == null) {
            // When msrc holds scripted fields, removeScriptedFields is forced false so the base
            // class keeps them.
            if (!this.getMsrc().getScriptFields().isEmpty())
                removeScriptedFields = false;
        } else {
            if (!this.getMsrc().getScriptFields().isEmpty()) {
                // With a previous response, msrc's scripted fields are appended to this request as
                // well.
                searchRequest.source().scriptFields().addAll(this.getMsrc().getScriptFields());
                removeScriptedFields = false;
            }
            // Only the first response of the multi-search is read; for 100 hits lasthitindex is
            // 99, and for none it is -1.
            SearchResponse sr = msr.getResponses()[0].getResponse();
            int lasthitindex = sr.getHits().getHits().length-1;
            // A page with no hits keeps the last page's sortvalues, so the search does not start again.
            if ( lasthitindex >= 0 ) {
                // set it to the last sort values retrieved
                SearchHit sh = sr.getHits().getHits()[lasthitindex];
                sortvalues = sh.getSortValues();
            } 
                // after a join, search after the sort values kept in msrc
                if (this.getRequestChainPrev() instanceof JoinPreRequestProcessor) {
                    // After a join, msrc's stored sort values are used whatever this page
                    // returned.
                    searchRequest.source().searchAfter(this.getMsrc().getSortvalues());
                } else {
                    if ( sortvalues != null) {
                        searchRequest.source().searchAfter(sortvalues);
                        // The values are also stored in msrc, where the join branch reads them
                        // back.
                        this.getMsrc().setSortvalues(sortvalues);
                    }
            }
        }

        // The base class is told not to remove search_after, because this method sets it itself.
        super.modifySearchRequestPerConstructAggregation(searchRequest, removeAggregation, removeScriptedFields,
                false);
        // for a join, drop search_after and raise the size to 50000
        if(this.getRequestChainPrev() instanceof JoinPreRequestProcessor) {
            // For a join, the search_after set above is removed again, the size becomes 50000 and
            // that size is sent onward as a "Size" request.
            SearchSourceUtil.removeSearchAfter(searchRequest.source());
            searchRequest.source().size(50000);
            InterProcessorRequest ipr = new InterProcessorRequest("Size", null, this.getConstructName(), null );
            ipr.addAttr("Modify_Join_Size","50000");
            this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }

        removePlusMinusFilter(searchRequest);
        // Copy over the sort fields  sbl from msrc 
        SearchSourceUtil.removeSorts(searchRequest.source());
        // Whatever sorts the request had are replaced by msrc's list, so each page sorts by that
        // list.
        List<SortBuilder<?>> sbl = this.getMsrc().getSbl();
        for( SortBuilder<?> sb : sbl ) {
            searchRequest.source().sort(sb);
        }
    }

    @Override
    public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {
	// Pass on the query part's own string instead of the given one.
	QueryCondition qc = new QueryCondition();
        // QueryCondition serves only to carry the string taken from this construct's query object.
        qc.queryString = this.getQueryPart().getQueryObject().toString();
        super.modifyQueryStringPerConstruct(request, qc.queryString);
    }

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits() {

    }

    @Override
    public void postProcessAllHits() {

    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {

        // with scripted fields, copy the field values into the source map
        sourceMap.put("source_index", index);
        // Without scripted fields in msrc, the hit is returned with only source_index added and is
        // not flagged.
        if (!this.getMsrc().getScriptFields().isEmpty()) {
            hit.setNfHitFlag(true);
            Set<String> fieldNames = fieldMap.keySet();
            Map<String, Object> joinMap = new HashMap<>();
            for (String name : fieldNames) {
                DocumentField field = fieldMap.get(name);
                List<Object> values = field.getValues();
                // Each value overwrites the previous one, so a multi-valued field keeps only its
                // last value; e.g. values [a, b] leave b.
                for (int i = 0; i < values.size(); i++) {
                    joinMap.put(name, values.get(i));
                }
            }
            // @timestamp is dropped from the field values, so putAll leaves the source map's own
            // @timestamp as it was.
            joinMap.remove("@timestamp");
            sourceMap.putAll(joinMap);
            hit.addNfHitSourceMapList(sourceMap);
        }
        return hit;
    }
}
