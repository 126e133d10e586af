/*
 * Merges two row sets into single hits. Rows arrive as "Main_Query_Data" through the "Data"
 * capability registered in the constructor, and this processor's own multi-search response
 * supplies the rest. For each hit, processHit attaches every main row and then the _source of
 * every hit in the parsed response, marks the hit with the NF flag, counts it and records the
 * merged size. postProcessAllHits emits a synthetic empty hit when a pass had no hit, resets the
 * inherited count, and unless a "Modify_Join_Size" attribute is registered under "Size", sends the
 * recorded size as "Modify_Size" down the chain.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.search.SearchHit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppendRequestProcessor extends QueryConstructProcessor {
    private List<Map<String, Object>> arrFirstList = new ArrayList<>();
    /**
     * Size of the merged source list of the last hit processed in a pass; reset to 0 in
     * preProcessAllHits and sent as "Modify_Size".
     */
    private int doc_count;
    private static final NFLogger logger = NFLogManager.getLogger(AppendRequestProcessor.class);

    public AppendRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, QueryConstructProcessor prev) {
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);

        // Handles "Data" requests, such as the one AppendPreRequestProcessor sends with its
        // collected rows under "Main_Query_Data".
        Consumer<InterProcessorRequest> dataConsumer = (InterProcessorRequest ipr) -> {
            this.handleMainQueryDataCapability(ipr);
        };
        this.registerCapability("Data", dataConsumer);
    }

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits() {
        doc_count = 0;
    }

    @Override
    public void postProcessAllHits() {
        // With no hit of the sub-search in this pass, the main rows are still handed on.
        if (count == 0 && this.getMsrc().getNFException() == null)
            this.getChainOutputStream().add(processHit(new NFHit(new SearchHit(0, null, new Text("_doc"), null)), null, null, null, null));
        // Resetting here lets the next pass start its zero-hit check from 0 again.
        count = 0;
        // A "Modify_Join_Size" attribute already registered under "Size" takes precedence, and
        // then no size is sent from here.
        if ((this.registeredCapAttrMap.get("Size") == null) || (this.registeredCapAttrMap.get("Size").get("Modify_Join_Size") == null)) {
            InterProcessorRequest ipr = new InterProcessorRequest("Size", null, this.getConstructName(), null);
            // Example: 3 main rows and 2 sub-search hits give a merged list of 5, so "5" is sent.
            ipr.addAttr("Modify_Size", String.valueOf(doc_count));
            this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap) {
        hit.setNfHitFlag(true);
        JSONObject jsonObjectSecond = this.getParsedMultiSearchResponse();
        JSONArray hitsSecond = (JSONArray) ((JSONObject) jsonObjectSecond.get("hits")).get("hits");
        // Requires that a "Data" request carrying "Main_Query_Data" has been registered before the
        // first hit is processed. The list is copied, so the clear() of arrFirstList below leaves
        // the registered list intact.
        List<Map<String, Object>> arrFirstListTemp = new ArrayList<Map<String, Object>>(
                (ArrayList<Map<String, Object>>) registeredCapAttrMap.get("Data").get("Main_Query_Data"));
        arrFirstList.addAll(arrFirstListTemp);
        ObjectMapper mapper = new ObjectMapper();
        for (Map<String, Object> firstMap : arrFirstList) {
            hit.addNfHitSourceMapList(firstMap);
        }
        // arrFirstList serves only as scratch for one hit; clearing it stops the next hit from
        // receiving the same main rows twice.
        arrFirstList.clear();
        // Every hit in a pass gets the same sub-search rows, because they all come from the one
        // parsed response.
        for (int l = 0; l < hitsSecond.size(); l++) {
            Map<String, Object> hitSourceMapSecond = new HashMap<>();
            try {
                hitSourceMapSecond = mapper.readValue(((JSONObject) ((JSONObject) hitsSecond.get(l)).get("_source")).toString(),
                        new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                // After a failed conversion, the empty map set up above is still appended, so the
                // row count stays the same.
                logger.info("Exception occurred while converting JsonObject to HashMap in Append", e);
            }
            hit.addNfHitSourceMapList(hitSourceMapSecond);
        }
        count++;
        // Set rather than summed, so after several hits doc_count reflects only the last hit's
        // merged list.
        doc_count = hit.getNfHitSourceMapList().size();
        return hit;
    }

}
