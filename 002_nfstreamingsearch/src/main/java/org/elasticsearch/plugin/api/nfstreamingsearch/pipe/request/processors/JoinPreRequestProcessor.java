/*
 * Buffers the source map of each hit from the previous stage and returns null for each, so no hit
 * passes on. Once all hits are processed, it sends the buffered maps as "Main_Query_Data" in one
 * "Data" request to JoinRequestProcessor, placed after it in the chain, and then empties the
 * buffer.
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

public class JoinPreRequestProcessor extends QueryConstructProcessor
{
    private String query;
    private String Query = "";
    List<Map<String, Object>> passDataList = new ArrayList<Map<String, Object>>();

    public JoinPreRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx,
            QueryConstructProcessor prev)
    {
        query = (String) queryObjectPart.getQueryObject();
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);

    }

    private static final NFLogger logger = NFLogManager.getLogger(JoinPreRequestProcessor.class);

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client)
    {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits()
    {
    }

    @Override
    public void postProcessAllHits()
    {
        InterProcessorRequest ipr = new InterProcessorRequest("Data","JoinRequestProcessor",getConstructName(),null);
        // The list is copied, so clearing the buffer below does not empty the data just sent.
        ipr.addAttr("Main_Query_Data", new ArrayList<Map<String, Object>>(passDataList));
        sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        passDataList.clear();
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type,
            Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap)
    {
        // Maps are kept by reference until postProcessAllHits; returning null stops the hit here.
        passDataList.add(sourceMap);
        return null;
    }
}
