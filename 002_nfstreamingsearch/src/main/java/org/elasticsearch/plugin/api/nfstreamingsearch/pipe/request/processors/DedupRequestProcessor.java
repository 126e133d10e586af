/*
 * Deduplicates documents by a list of fields using aggregations. On the first execute it sends a
 * "Search_index" request down the chain asking for "LASTINDEX". modifySearchRequestPerConstruct
 * then rewrites the search: size 1, existing aggregations dropped, and a nested terms tree with
 * one level per field, whose deepest level holds a top-hits aggregation "dedupdocs" of the newest
 * dedupDocs documents. processHit walks that tree in the parsed response. It copies each kept
 * document's _source into the hit, adding its bucket's doc_count as a string field.
 * postProcessAllHits sends a fixed "Modify_Size" of 1000000 unless a "Modify_Join_Size" is
 * registered.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.DedupCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DedupRequestProcessor extends QueryConstructProcessor {
    private static final NFLogger logger = NFLogManager.getLogger(DedupRequestProcessor.class);
    /**
     * Parsed dedup command taken from the query object; it supplies the field list and the
     * per-bucket document count.
     */
    private DedupCondition dedupCondition;
    /**
     * Set false on the first execute, so the "Search_index" request is sent only once for each
     * processor instance.
     */
    private boolean initOnce = true;

    public DedupRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, QueryConstructProcessor prev) {
        this.dedupCondition = (DedupCondition) queryObjectPart.getQueryObject();
        // Unlike the append processors, this one is configured to search all indices; processors
        // later in the chain are asked for "LASTINDEX" through the request sent in execute.
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    @Override
    public int execute(SearchRequest request, NodeClient client) {
        if (initOnce) {
            initOnce = false;
            InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, this.getConstructName(), null);
            searchipr.addAttr("SearchOnIndices", "LASTINDEX");
            this.sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
        // Runs on every call, including the first, after the one-time request has been sent.
        return super.execute(request, client);
    }

    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
        super.modifySearchRequestPerConstructAggregation(searchRequest,
                true,
                true,
                true);
        if (null != dedupCondition) {
            //Set Docsize
            searchRequest.source().size(1);
            // Removes every aggregation already on the source, so only the dedup tree built below
            // reaches the search.
            SearchSourceUtil.removeAggregations(searchRequest.source());
            // Never incremented before use, so the root aggregation is always named "stats_1", the
            // name processHit looks up.
            int aggind = 1;
            //create firstOrNaggs
            int dedupDocs = dedupCondition.getDedupDocs();
            logger.debug("[NFSearchPlugin] Dedup docsize is: {}", dedupDocs);
            List<String> terms = dedupCondition.getFields();
            TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("dedupdocs");
            // dedupDocs is the number of documents kept for each distinct combination of field
            // values.
            topHitsAggregationBuilder.size(dedupDocs);
            //sort the docs by descending order of time
            topHitsAggregationBuilder.sort("@timestamp", SortOrder.DESC);
            AggregationBuilder builderRoot = null;
            AggregationBuilder currentBuilder = null;
            AggregationBuilder builderTemp = null;
            // Example: fields [host, user, port] build stats_1 on host, substats_1 on user and
            // substats_2 on port. Names after the root use the loop index, which starts at 1.
            // Every level asks for up to Integer.MAX_VALUE buckets.
            for (int i = 0; i < terms.size(); i++) {
                if (i == 0) {
                    currentBuilder = AggregationBuilders.terms("stats_" + aggind).field(terms.get(i)).size(Integer.MAX_VALUE);
                    builderRoot = currentBuilder;
                } else {
                    builderTemp = AggregationBuilders.terms("substats_" + i).field(terms.get(i)).size(Integer.MAX_VALUE);
                    currentBuilder.subAggregation(builderTemp);
                    currentBuilder = builderTemp;

                }
            }
            // With an empty field list, no terms aggregation is built, the top-hits aggregation is
            // not attached, and the request goes out with no aggregations.
            if (null != currentBuilder) {
                currentBuilder.subAggregation(topHitsAggregationBuilder);
            }
            currentBuilder = builderRoot;
            if (null != currentBuilder) {
                searchRequest.source().aggregation(currentBuilder);
            }
            aggind++;
        }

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
        // Same rule as in the append processor: a registered "Modify_Join_Size" takes precedence.
        // The size otherwise sent is the fixed 1000000, not a count of hits.
        if ((this.registeredCapAttrMap.get("Size") == null) || (this.registeredCapAttrMap.get("Size").get("Modify_Join_Size") == null)) {
            InterProcessorRequest ipr = new InterProcessorRequest("Size", null, this.getConstructName(), null);
            ipr.addAttr("Modify_Size", String.valueOf(1000000));
            this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap) {
        hit.setNfHitFlag(true);
        List<String> dedupField = dedupCondition.getFields();
        JSONObject jsonObject = this.getParsedMultiSearchResponse();
        Map<String, Object> docMap = new HashMap<>();
        JSONObject statsObject = null;
        // With no response or no "aggregations" key, statsObject stays null, and the hit is
        // returned with nothing added apart from the flag.
        if ((null != jsonObject) && (null != jsonObject.get("aggregations"))) {
            statsObject = (JSONObject) ((JSONObject) jsonObject.get("aggregations")).get("stats_1");
        }
        // With a single field, stats_1 buckets hold "dedupdocs" directly, so no recursion is
        // needed.
        if ((null != statsObject) && (dedupField.size() == 1)) {
            JSONArray jArray = (JSONArray) statsObject.get("buckets");
            for (int j = 0; j < jArray.size(); j++) {
                JSONArray subArray = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) jArray.get(j)).get("dedupdocs")).get("hits"))
                        .get("hits");
                for (int p = 0; p < subArray.size(); p++) {
                    JSONObject obj = (JSONObject) ((JSONObject) (subArray.get(p))).get("_source");
                    // Each kept document gets its bucket's doc_count as a string, replacing any
                    // field of that name in its source. For example, a host bucket of 40 documents
                    // with dedupDocs 2 yields two documents, each with doc_count "40".
                    obj.put("doc_count", (((JSONObject) (jArray.get(j))).get("doc_count")).toString());
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        docMap = mapper.readValue(obj.toString(), new TypeReference<Map<String, Object>>() {
                        });
                        // Added only when conversion succeeds; a failing document is logged and
                        // skipped.
                        hit.addNfHitSourceMapList(docMap);
                    } catch (IOException e) {
                        logger.info("Exception occurred while converting JsonObject to HashMap in dedup", e);
                    }
                }
            }
        } else if (null != statsObject) {
            JSONArray jarray = new JSONArray();
            //jarray used to parse the statsobject buckets
            jarray = (JSONArray) statsObject.get("buckets");
            for (int i = 0; i < jarray.size(); i++) {
                // Each top-level bucket is walked from "substats_1", matching the first
                // sub-aggregation name built in modifySearchRequestPerConstruct.
                int substatsind = 1;
                this.parseDedup((JSONObject) jarray.get(i), substatsind, dedupField.size(), hit);
            }
        }
        return hit;
    }

    /**
     * level counts the field levels still below and including the current bucket. With 3 fields,
     * the first call (level 3, substats_1) only recurses into each bucket with level 2 and
     * substats_2. That call collects "dedupdocs" from substats_2 buckets, and its further
     * recursion at level 1 does nothing.
     */
    private void parseDedup(JSONObject jsonObject, int substatsind, int level, NFHit hit) {
        // parse the jsonobject into sub aggs to form stats_1 -> substats_1 ->substats_2.........-->topdocs.
        //This parsing terminates at the point where substats_(n)-1 -->give topdocs.
        //n can vary based on how many columns are given in dedup command in the query.
        if (level > 1) {
            Map<String, Object> docMap = new HashMap<>();
            // Read for every level above 1; it is both the set of buckets to collect from at level
            // 2 and the set to recurse into at higher levels.
            JSONArray jarray = (JSONArray) ((JSONObject) jsonObject.get("substats_" + substatsind)).get("buckets");
            // Level 2 means the buckets read above are the deepest terms level, the one carrying
            // the "dedupdocs" top-hits.
            if (level == 2) {
                for (int j = 0; j < jarray.size(); j++) {
                    //used to get top docs of each substats_(n)-1
                    JSONArray subArray = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) jarray.get(j)).get("dedupdocs")).get("hits"))
                            .get("hits");
                    for (int p = 0; p < subArray.size(); p++) {
                        //parsing the final jsonobject to get the docs from each topdocs and adding doc_count also as a field in each doc
                        JSONObject obj = (JSONObject) ((JSONObject) (subArray.get(p))).get("_source");
                        // As in the single-field case, the innermost bucket's doc_count, the
                        // number of documents sharing the full field combination, is attached to
                        // each kept document.
                        obj.put("doc_count", (((JSONObject) (jarray.get(j))).get("doc_count")).toString());
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            docMap = mapper.readValue(obj.toString(), new TypeReference<Map<String, Object>>() {
                            });
                            hit.addNfHitSourceMapList(docMap);
                        } catch (IOException e) {
                            logger.error("Exception occurred while converting JsonObject to HashMap in NFConstants.DEDUP", e);
                        }
                    }
                }
            }
            //recursively calling to iterate over sub aggs until level 2. Level 2 functions as topdocs.
            substatsind += 1;
            // After level 2 has collected its documents, the recursion below runs at level 1 and
            // returns at once, so documents are collected only once.
            level -= 1;
            // Each child bucket is descended on its own, so every path through the tree down to
            // the deepest terms level is visited.
            for (int k = 0; k < jarray.size(); k++) {
                this.parseDedup((JSONObject) jarray.get(k), substatsind, level, hit);
            }
        }
    }

}
