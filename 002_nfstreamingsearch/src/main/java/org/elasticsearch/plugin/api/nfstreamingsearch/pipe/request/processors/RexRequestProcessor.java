/*
 * Runs the search stage for a regex extraction and turns each hit into a flat source map. The
 * constructor takes the ScriptedField from the query part and sets the last-index and index-stream
 * config before base initialisation. modifySearchRequestPerConstruct first has the base class
 * strip aggregations, scripted fields and search_after. Then, for a bool query that already has
 * filters, it adds a filter script built from the extraction script, so only matching documents
 * come back, and adds the original script back as a script field. processHit merges returned field
 * values into the source map, records the hit's index and can replace timevalue with the current
 * time.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ScriptedField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.script.Script;

public class RexRequestProcessor extends QueryConstructProcessor {
    private static final NFLogger logger = NFLogManager.getLogger(RexRequestProcessor.class);
    /**
     * Parsed extraction from the query part; its script text is rewritten for the filter, while
     * its field name, script and ignore-failure flag feed the script field.
     */
    private ScriptedField scriptedField;
    public RexRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, QueryConstructProcessor prev) {
        this.scriptedField=(ScriptedField)queryObjectPart.getQueryObject();
        // Both config entries are put before super.init, so they are already present while init
        // runs.
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }
    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
        super.modifySearchRequestPerConstructAggregation(searchRequest, true,  true, true);

        // Only a bool query with at least one filter gets the script filter and script field; any
        // other query keeps just the changes the base class made.
        if ( searchRequest.source().query() instanceof BoolQueryBuilder ) {
            BoolQueryBuilder qb = (BoolQueryBuilder)searchRequest.source().query();
            if ( qb.filter() != null  && qb.filter().size() > 0) {
                if ( searchRequest.source().scriptFields() != null  &&  searchRequest.source().scriptFields().size() > 0) {
                    // The first script field in the request, if any, is dropped before the
                    // construct's own field is added below.
                    searchRequest.source().scriptFields().remove(0);
                }
                String scriptStr = this.scriptedField.getScript().getIdOrCode();
                // Turn the extracting script into a match-only filter:
                // m.group(1) -> true, "no match" -> false, return null -> return false
                scriptStr = scriptStr.replace("m.group(1)","true");
                scriptStr = scriptStr.replace("\"no match\"", "false");
                scriptStr = scriptStr.replace("return null", "return false");

                // The rewritten text becomes a script query added to the filter list, so documents
                // the pattern does not match are excluded by the search itself.
                Script newScript = new Script(scriptStr);
                ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(newScript);

                ((BoolQueryBuilder) searchRequest.source().query()).filter().add(scriptQueryBuilder);
                // The original, unrewritten script is added under the construct's field name, so
                // each matching hit still returns the extracted value.
                searchRequest.source().scriptField(this.scriptedField.getFieldName(), this.scriptedField.getScript(), this.scriptedField.isIgnoreFailure());
            }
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

    }

    @Override
    public NFHit processHit(NFHit hit,String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
        hit.setNfHitFlag(true);
        // The map is new and empty for every hit, so both lookups below find nothing and
        // isValidTypeAndFieldSet ends up true whenever fieldMap has entries.
        Map<String, Map<String, Set<String>>> doubleFieldMap = new HashMap<>();


        boolean isValidTypeAndFieldSet = false;
        Object[] sortValues =  hit.getSortValues();
        if (fieldMap != null && fieldMap.size() > 0) {
            if (sourceMap == null) {
                sourceMap = new HashMap<String, Object>();
            }
            if (doubleFieldMap.get(index) == null) {
                isValidTypeAndFieldSet = true;
            } else {
                Map<String, Set<String>> typeFieldMap = doubleFieldMap.get(index);
                if (typeFieldMap.get(type) == null) {
                    isValidTypeAndFieldSet = true;
                } else {
                    isValidTypeAndFieldSet = false;
                }
            }
            Set<String> fields = sourceMap.keySet();
            // The float check runs over the source's own keys before any field values are copied
            // into sourceMap.
            RequestProcessorUtil.identifyFloatValuesFromExistingFields(sourceMap, fields, doubleFieldMap, index, type);

            // With no @timestamp field but with sort values, the first sort value is passed to the
            // copy as well; otherwise the overload without it is used.
            if (fieldMap.get("@timestamp") == null && sortValues != null && sortValues.length > 0) {
                RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap, sortValues[0], doubleFieldMap,
                        isValidTypeAndFieldSet, index, type);
            } else {
                RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap, doubleFieldMap, isValidTypeAndFieldSet,
                        index, type);
            }
        }
        // An index key already in the source is kept. Otherwise the hit's index is stored, cut
        // before the first "_tempindex" and prefixed with "alias:" for a cross-cluster hit; e.g.
        // "logs_tempindex1" on alias "c1" becomes "c1:logs".
        if (!sourceMap.containsKey("index")) {
            if (hit.getIndex().contains("_tempindex")) {
                sourceMap.put("index",
                        hit.getClusterAlias() == null ? hit.getIndex().split("_tempindex")[0]
                                : hit.getClusterAlias() + ":" + hit.getIndex().split("_tempindex")[0]);
            } else {
                sourceMap.put("index",
                        hit.getClusterAlias() == null ? hit.getIndex() : hit.getClusterAlias() + ":" + hit.getIndex());
            }
        }

        // A timevalue field gets the current time, not its returned value.
        if (fieldMap.get("timevalue") != null) {
            // epoch seconds with the milliseconds as a three-digit fraction
            long nowMillis = Instant.now().toEpochMilli();
            // The millisecond part is zero-padded, so 45 ms gives ".045", not ".45"; e.g.
            // 1700000000045 ms becomes "1700000000.045".
            String timeString = Long.toString(nowMillis / 1000) + "."
                    + String.format(Locale.ROOT, "%03d", nowMillis % 1000);
            try {
                sourceMap.put("timevalue", Double.valueOf(timeString));
            } catch (NumberFormatException e) {
                logger.error("Exception :", e);
            }
        }


        hit.addNfHitSourceMapList(sourceMap);

        return hit;
    }

}
