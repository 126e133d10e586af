/*
 * Collapses a multivalued field of each hit, written as a bracketed list, into one comma-separated
 * string with the brackets removed, and adds the changed source map to the hit. A value at the top
 * level of the source is replaced in place. A dotted field path is edited through a JSON copy of
 * the source and read back into a new map. The pre- and post-processing hooks do nothing.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.json.JSONObject;

public class NomvRequestProcessor extends QueryConstructProcessor {

    private String field;

    public NomvRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        this.field = (String) queryObjectPart.getQueryObject();
        config.put(ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    private static final NFLogger logger = NFLogManager.getLogger(NomvRequestProcessor.class);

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
        hit.setNfHitFlag(true);
        StringBuilder sb = new StringBuilder();
        String fieldValue = RequestProcessorUtil.checkAndGetFieldValue(this.field, sourceMap);
        // Anything not wrapped in square brackets, including null, makes processHit return null
        // instead of the hit.
        if (fieldValue == null || !fieldValue.startsWith("[") || !fieldValue.endsWith("]")) {
            return null;
        }
        // Example: "[x,y,z]" gives pieces x, y, z; the loop appends x and y, each followed by a
        // comma, and the last piece is appended after the loop, giving "x,y,z". An empty list "[]"
        // yields a single empty piece.
        String[] valueArr = fieldValue.substring(1, fieldValue.length()-1).split(",");
        int i;
        for (i=0; i<valueArr.length-1; i++) {
            sb.append(valueArr[i]).append(",");
        }
        sb.append(valueArr[i]);
        // Here the caller's sourceMap itself is modified and added, not a copy.
        if (sourceMap.containsKey(field)) {
            sourceMap.put(field,sb.toString());
            hit.addNfHitSourceMapList(sourceMap);
        } else {
            String keys[] = this.field.split("[.]");
            JSONObject json = new JSONObject(sourceMap);
            try {
                // The regex removes double quotes only at the start, at the end, or next to a
                // comma, so "a","b" becomes a,b; only the last path segment is used as the key.
                RequestProcessorUtil.changeMap(json, keys[keys.length - 1], fieldValue, sb.toString().replaceAll("(?<=^|,)\"|\"(?=,|$)", ""));
            } catch (Exception ex) {
                logger.error("Exception occurred while putting value in map In NFConstants.NOMV construct ", ex);
            }
            HashMap<String, Object> newSourceMap = new HashMap<>();
            ObjectMapper mapper = new ObjectMapper();
            try {
                // If conversion fails the error is logged and an empty map is added instead.
                newSourceMap = (HashMap) mapper.readValue(json.toString(), new TypeReference<Map<String, Object>>() {});
            } catch (IOException e) {
                logger.error("Exception occurred while converting JsonObject to HashMap in NFConstants.NOMV",e);
            }
            hit.addNfHitSourceMapList(newSourceMap);
        }
        return hit;
    }

}
