/*
 * Gathers the source map of every hit from this processor's own search into a list. Once all hits
 * of a pass are processed, it forwards a copy of that list as a "Data" inter-processor request
 * addressed to "AppendRequestProcessor" later in the chain, then empties the list for the next
 * pass. processHit returns null for each hit, so the rows reach the chain only through that
 * request and never as hits from this processor.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

public class AppendPreRequestProcessor extends QueryConstructProcessor {

    /**
     * Grows by one source map per hit in processHit and is cleared at the end of
     * postProcessAllHits; it holds the maps as passed in, not copies of them.
     */
    List<Map<String, Object>> passDataList = new ArrayList<>();

    public AppendPreRequestProcessor(QueryObjectPart queryObjectPart,
            QueryCtx ctx,
            QueryConstructProcessor prev) {
        // Both config entries are put before super.init, so they are already present when init
        // runs.
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    private static final NFLogger logger = NFLogManager.getLogger(AppendPreRequestProcessor.class);

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits() {

    }

    @Override
    public void postProcessAllHits() {
        InterProcessorRequest ipr = new InterProcessorRequest("Data", "AppendRequestProcessor", this.getConstructName(), null);
        // A new ArrayList goes into the request, so the clear() that follows empties only this
        // processor's list and not the one the receiver gets; the maps inside are shared by both
        // lists.
        ipr.addAttr("Main_Query_Data", new ArrayList<Map<String, Object>>(this.passDataList));
        this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        this.passDataList.clear();
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap) {
        // Returning null instead of the hit keeps this processor's own rows out of the hit stream;
        // they travel only in the "Data" request.
        this.passDataList.add(sourceMap);
        return null;
    }
}
