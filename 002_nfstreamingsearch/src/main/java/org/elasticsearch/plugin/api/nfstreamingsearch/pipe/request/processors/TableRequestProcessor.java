/*
 * Limits a search on the last index to a listed set of source fields plus @timestamp and
 * logsequence. The constructor strips double quotes from the listed names and appends the two
 * fixed fields. modifyQueryStringPerConstruct sets that list as the fetch-source includes, and
 * postProcessAllHits clears the includes again. processHit passes only hits whose source holds
 * more than the fixed fields.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

public class TableRequestProcessor extends QueryConstructProcessor {
    private final static NFLogger logger = NFLogManager.getLogger(TableRequestProcessor.class);
    private String[] query;
    private SearchRequest searchRequest;

    public TableRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        String arr[] = (String[]) queryObjectPart.getQueryObject();
        // Two extra slots sit at the end; ["\"host\"", "user"] becomes [host, user, @timestamp,
        // logsequence].
        query = new String[arr.length + 2];
        query[arr.length] = "@timestamp";
        query[arr.length + 1] = "logsequence";

        for (int i = 0; i < arr.length; i++) {
            query[i] = arr[i].replaceAll("\"", "");
        }
        config.put(ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {
        super.modifyQueryStringPerConstruct(request, qstr);
        // Kept so postProcessAllHits can reset the same request, which requires this method to
        // have run first.
        searchRequest = request;
        request.source().fetchSource(query, null);
    }

    @Override
    public void preProcessAllHits() {
    }

    @Override
    public void postProcessAllHits() {
        FetchSourceContext fsc = searchRequest.source().fetchSource();
        // The includes are replaced with an empty array while the fetch flag and excludes are
        // kept, so the request no longer limits hits to the table's fields.
        searchRequest.source().fetchSource(new FetchSourceContext(fsc.fetchSource(), Strings.EMPTY_ARRAY, fsc.excludes()));
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
        // Both branches require @timestamp plus at least one other field besides logsequence. A
        // source of only {@timestamp, logsequence}, or one without @timestamp, returns null.
        if ((sourceMap.size() > 2) && ((sourceMap.containsKey("logsequence")) && (sourceMap.containsKey("@timestamp")))) {
            //table is not the last command
            return hit;
        }
        //if it is last one
        else if (!sourceMap.containsKey("logsequence") && (sourceMap.containsKey("@timestamp")) && (sourceMap.size() > 1)) {
            return hit;
        }
        return null;
    }
}
