/*
 * Expands one multivalued field of each hit into several source maps, one per value, so a
 * bracketed list such as "[a, b, c]" becomes three copies of the document, each holding one value.
 * The field name and an optional cap on copies come from the parsed condition in the constructor.
 * processHit adds every copy to the hit's source map list. After all hits, postProcessAllHits asks
 * a Size processor later in the chain to raise its size unless a join size change is already
 * registered.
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
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.MvexpandCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.json.JSONObject;

public class MvexpandRequestProcessor extends QueryConstructProcessor {

    private String field;
    /**
     * Maximum number of copies per hit; zero or a negative value means no cap.
     */
    private int limit;

    public MvexpandRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        MvexpandCondition queryObject = (MvexpandCondition) queryObjectPart.getQueryObject();
        this.field = queryObject.getFieldName();
        this.limit = queryObject.getLimit();
        // Both settings go into config before super.init runs, so they are already in place during
        // initialisation.
        config.put(ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    private static final NFLogger logger = NFLogManager.getLogger(MvexpandRequestProcessor.class);

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits() {
    }

    @Override
    public void postProcessAllHits() {
        // Either case sends the request: no Size entry at all, or one lacking Modify_Join_Size.
        // The request names this construct as sender and is placed after this processor in the
        // chain.
        if (registeredCapAttrMap.get("Size") == null || registeredCapAttrMap.get("Size").get("Modify_Join_Size") == null) {
            InterProcessorRequest ipr = new InterProcessorRequest("Size", null, getConstructName(), null);
            ipr.addAttr("Modify_Size", String.valueOf(1000000));
            sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
        hit.setNfHitFlag(true);
        String fieldValue = RequestProcessorUtil.checkAndGetFieldValue(this.field, sourceMap);
        String fieldValueOld = fieldValue;
        // Only values written as a bracketed list are expanded; null, empty or unbracketed values
        // make processHit return null instead of the hit.
        if (fieldValue == null || fieldValue.isEmpty() || !fieldValue.startsWith("[") || !fieldValue.endsWith("]")) {
            return null;
        }
        fieldValue = fieldValue.substring(1, fieldValue.length()-1);
        String[] fieldValueArr = fieldValue.split(",");
        // Example: with limit 2 and "[a, b, c]" the split gives three pieces and arrsize is 2, so
        // only a and b get copies; limit 0 keeps all three.
        int arrsize = (limit > 0) ? Math.min(limit, fieldValueArr.length) : fieldValueArr.length;
        // A top-level key is replaced directly in a shallow copy of the map; otherwise the field
        // is taken as a dotted path and only its last segment is used as the key.
        if (sourceMap.containsKey(field)) {
            for (int i=0; i<arrsize; i++) {
                fieldValueArr[i] = fieldValueArr[i].trim();
                Map<String, Object> newSourceMap = new HashMap<>();
                newSourceMap.putAll(sourceMap);
                newSourceMap.put(field, fieldValueArr[i]);
                hit.addNfHitSourceMapList(newSourceMap);
            }
        } else {
            String keys[] = this.field.split("[.]");
            JSONObject json;
            for (int i=0; i<arrsize; i++) {
                json = new JSONObject(sourceMap);
                try {
                    // Swaps the original bracketed string for the single value after removing one
                    // leading and one trailing double quote; values are not trimmed in this
                    // branch.
                    RequestProcessorUtil.changeMap(json, keys[keys.length - 1], fieldValueOld, fieldValueArr[i].replaceAll("^\"|\"$", ""));
                } catch (Exception ex) {
                    logger.error("Exception occurred while putting value in map In NFConstants.MVEXPAND construct ", ex);
                }
                HashMap<String, Object> newSourceMap = new HashMap<>();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Round-trips through JSON text so each copy becomes a fresh nested map; if
                    // parsing fails the error is logged and an empty map is still added.
                    newSourceMap = (HashMap) mapper.readValue(json.toString(), new TypeReference<Map<String, Object>>() {});
                } catch (IOException e) {
                    logger.error("Exception occurred while converting JsonObject to HashMap in NFConstants.MVEXPAND",e);
                }
                hit.addNfHitSourceMapList(newSourceMap);
            }
        }
        return hit;
    }

}
