/*
 * Builds an Elasticsearch aggregation query from a streamstats condition and turns the aggregation
 * response into rows. The first execute call keeps only @timestamp sorts and asks later processors
 * to search the last index. modifySearchRequestPerConstruct then adds one of two shapes: a single
 * daily date histogram with a sum and a cumulative sum, or a chain of terms aggregations, one
 * level per by-column, with that histogram at the bottom. processHit emits everything on the first
 * hit after a reset, adding one source map per daily bucket to that hit, and each map gets an
 * increasing logsequence. postProcessAllHits resets the hit counter and may request a larger
 * result size.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.StatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StreamStatsRequestProcessor extends QueryConstructProcessor {
    private List<StatsCondition> statsConditionList = new ArrayList<StatsCondition>();
    private StatsCondition statsCondition = null;
    /**
     * Guards the sort rewrite and the inter-processor request in execute so they run only on the
     * first call.
     */
    private boolean initOnce = true;
    /**
     * Set once in the constructor and incremented for every emitted row, so rows from one
     * processor carry consecutive numbers.
     */
    private long randomLogsequenceNumber;

    public StreamStatsRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        statsCondition = (StatsCondition) queryObjectPart.getQueryObject();
        // nextDouble is in [0, 1), so the start is a whole number in [0, 1000000); for example
        // 0.4271 gives 427100.
        randomLogsequenceNumber = (long) (new Random().nextDouble() * 1000000);
        // Both settings go into config before super.init, so they are already present while init
        // runs.
        config.put(ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
        config.put(ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);

    }

    private final static NFLogger logger = NFLogManager.getLogger(StreamStatsRequestProcessor.class);

    @Override
    public int execute(SearchRequest request, NodeClient client) {
        if (initOnce) {
            initOnce = false;
            //keep only the @timestamp sort
            List<SortBuilder<?>> sbl = request.source().sorts();
            SearchSourceUtil.removeSorts(request.source());
            // A sort is put back only if its string form mentions @timestamp, so sorts on any
            // other field are dropped.
            for (SortBuilder<?> sb : sbl) {
                if (sb.toString().contains("@timestamp"))
                    request.source().sort(sb);
            }
            // Sends a Search_index request with SearchOnIndices=LASTINDEX to processors after this
            // one in the chain.
            InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, getConstructName(), null);
            searchipr.addAttr("SearchOnIndices", "LASTINDEX");
            sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
        return super.execute(request, client);
    }

    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
        super.modifySearchRequestPerConstructAggregation(searchRequest, true, true, true);
        List<String> byColumns = statsCondition.getStatsByColumn();

        // With no by-columns the query has one daily histogram, and cumulative_stats keeps a
        // running total of sum_streamstats across days; daily sums of 5, 3 and 7 give 5, 8 and 15.
        if (byColumns.isEmpty()) {
            AggregationBuilder builder = AggregationBuilders.dateHistogram("date_stats")
                    .field("@timestamp").dateHistogramInterval(DateHistogramInterval.DAY);
            builder.subAggregation(AggregationBuilders.sum("sum_streamstats").field(statsCondition.getStatsColumn()));
            builder.subAggregation(PipelineAggregatorBuilders.cumulativeSum("cumulative_stats", "sum_streamstats"));
            searchRequest.source().aggregation(builder);
        } else {
            AggregationBuilder rootBuilder = null;
            AggregationBuilder childBuilder = null;
            // For by-columns [host, user], i=0 creates the root terms "stats" on host. i=1 hangs
            // "substats_1" on user under the root. Any further column nests "substats_i" under the
            // previous child.
            for (int i = 0; i < byColumns.size(); i++) {
                switch (i) {
                    case 0:
                        rootBuilder = createAggregations(byColumns.get(i), rootBuilder, i);
                        break;
                    case 1:
                        childBuilder = createAggregations(byColumns.get(i), rootBuilder, i);
                        break;
                    default:
                        childBuilder = createAggregations(byColumns.get(i), childBuilder, i);
                        break;
                }
            }
            if (!statsCondition.getStatsColumn().isEmpty() || statsCondition.getStatsColumn() != null) {
                //the stats aggregation goes under the last child aggregation
                if (childBuilder != null)
                    childBuilder = createAggregations(statsCondition.getStatsColumn(), childBuilder, -1);
                else
                    childBuilder = createAggregations(statsCondition.getStatsColumn(), rootBuilder, -1);
            }

            // Only the root is added; every deeper level is reached through its subAggregation
            // chain.
            searchRequest.source().aggregation(rootBuilder);
        }
    }

    /**
     * With a null builder it returns a new top-level terms "stats" of up to 10000 buckets. With i
     * == -1 it attaches the daily histogram (minDocCount 1 leaves out empty days) and returns the
     * parent unchanged. Otherwise it attaches terms "substats_i" and returns that child, so the
     * next call nests below it.
     */
    private AggregationBuilder createAggregations(String aggField, AggregationBuilder builder, int i) {
        if (builder == null) {
            builder = AggregationBuilders.terms("stats").field(aggField).size(10000);
        } else {
            if (i == -1) {
                AggregationBuilder dateHistogram = AggregationBuilders.dateHistogram("date_stats")
                        .field("@timestamp").dateHistogramInterval
                                (DateHistogramInterval.DAY).minDocCount(1);
                dateHistogram.subAggregation(AggregationBuilders.sum("sum_streamstats").field(aggField));
                dateHistogram.subAggregation(PipelineAggregatorBuilders.cumulativeSum("cumulative_stats",
                        "sum_streamstats"));
                builder.subAggregation(dateHistogram);
            } else {
                AggregationBuilder subAggregation = AggregationBuilders.terms("substats_" + i).
                        field(aggField).size(10000);
                builder.subAggregation(subAggregation);
                builder = subAggregation;
            }
        }
        return builder;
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
        // With count back at zero, the next processHit call emits the aggregation rows again.
        count = 0;
        // The request is sent when nothing is registered under "Size", or when that entry has no
        // Modify_Join_Size; it asks later processors for a size of 1000000.
        if ((registeredCapAttrMap.get("Size") == null) || (registeredCapAttrMap.get("Size").get("Modify_Join_Size") == null)) {
            InterProcessorRequest ipr = new InterProcessorRequest("Size", null, getConstructName(), null);
            ipr.addAttr("Modify_Size", String.valueOf(1000000));
            sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
        Map<String, Object> joinMap = null;
        // Only the first hit after a reset carries the rows; every later hit returns null.
        if (count == 0) {
            hit.setNfHitFlag(true);
            StatsCondition condition = statsCondition;
            List<String> byFields = condition.getStatsByColumn();
            String alias = condition.getStatsAlias();
            String statsField = condition.getStatsColumn();
            JSONObject jsonObject = this.getParsedMultiSearchResponse();
            if (null != jsonObject) {
                if (byFields.isEmpty()) {
                    // Reads aggregations.date_stats.buckets. Each daily bucket becomes one row
                    // with its key_as_string time, doc_count, the sum, and the cumulative value
                    // stored under the alias or under "cumulative_sum".
                    JSONArray jsonArray = (JSONArray) ((JSONObject) (((JSONObject) jsonObject.get("aggregations")).get("date_stats"))).get("buckets");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        joinMap = new HashMap<>();
                        JSONObject dataObj = (JSONObject) jsonArray.get(i);
                        //@TimeStamp
                        joinMap.put("@timestamp", dataObj.get("key_as_string"));
                        //Doc count
                        joinMap.put("doc_count", dataObj.get("doc_count"));
                        //Doc Sum
                        Object docSum = ((JSONObject) dataObj.get("sum_streamstats")).get("value");
                        joinMap.put("doc_sum", RequestProcessorUtil.truncateDecimalValues(docSum, docSum.toString()));

                        //cumulative sum
                        if (!alias.isEmpty()) {
                            Object cumulativeSum = ((JSONObject) dataObj.get("cumulative_stats")).get("value");
                            joinMap.put(alias, RequestProcessorUtil.truncateDecimalValues(cumulativeSum, cumulativeSum.toString()));
                        } else {
                            Object cumulativeSum = ((JSONObject) dataObj.get("cumulative_stats")).get("value");
                            joinMap.put("cumulative_sum", RequestProcessorUtil.truncateDecimalValues(cumulativeSum, cumulativeSum.toString()));
                        }

                        //logsequence
                        joinMap.put("logsequence", randomLogsequenceNumber++);
                        hit.addNfHitSourceMapList(joinMap);
                    }
                } else {
                    // With by-columns the top buckets come from terms "stats". Each one is walked
                    // down the substats levels, starting from an empty key list.
                    JSONArray jsonArray = (JSONArray) ((JSONObject) (((JSONObject) jsonObject.get("aggregations")).get("stats"))).get("buckets");
                    //with multiple by clause
                    for (int i = 0; i < jsonArray.size(); i++) {
                        List<String> keys = new ArrayList<>();
                        // Walks down from level 1 with byFields.size() levels left, building the
                        // key path such as [a, b, c] for each leaf bucket.
                        parseStreamstatsResponseAndAddInBulkBuilder((JSONObject) jsonArray.get(i), 1, byFields.size(), keys, byFields, alias, hit);

                    }
                }
            }
            // Raising count makes later hits in the same pass skip this block.
            count++;
            return hit;
        }
        return null;
    }

    /**
     * level counts the by-columns still to descend, including the current bucket. Above 1 it reads
     * "substats_" + subInd and recurses one level down for each child. At 1 it appends the leaf
     * key and writes one row per daily bucket. For byFields [host, user], bucket "a" containing
     * "x" yields keys [a, x], so rows get host=a and user=x.
     */
    private void parseStreamstatsResponseAndAddInBulkBuilder(JSONObject object, int subInd, int level, List<String> keys,
                                                             List<String> byFields, String alias, NFHit hit) {

        if (level > 1) {
            JSONArray jsonArray = (JSONArray) ((JSONObject) object.get("substats_" + subInd)).get("buckets");

            for (int i = 0; i < jsonArray.size(); i++) {
                // Each child gets its own copy of the path, so sibling branches do not pile their
                // keys into one list.
                List<String> keysTmp = new ArrayList<>(keys);
                keysTmp.add(String.valueOf(object.get("key")));
                parseStreamstatsResponseAndAddInBulkBuilder((JSONObject) jsonArray.get(i), subInd + 1, level - 1, keysTmp, byFields, alias, hit);
            }
        } else {
            // The leaf appends to the list it was given: either the copy made by its caller or the
            // new list from processHit.
            keys.add(String.valueOf(object.get("key")));

            JSONArray jArray = (JSONArray) (((JSONObject) object.get("date_stats")).get("buckets"));

            for (int i = 0; i < jArray.size(); i++) {

                JSONObject obj = (JSONObject) jArray.get(i);
                Map<String, Object> sourceMap = new HashMap<>();
                String fieldName = null;
                String[] fName = null;

                //Fields Added
                for (int j = 0; j < byFields.size(); j++) {
                    fieldName = byFields.get(j);
                    //removing keyword elements
                    if (fieldName.contains(".keyword"))
                        fieldName = fieldName.split("\\.keyword")[0];
                    sourceMap.put(fieldName, keys.get(j));
                }

                //@TimeStamp
                sourceMap.put("@timestamp", obj.get("key_as_string"));

                //Doc count
                sourceMap.put("doc_count", obj.get("doc_count"));
                //Doc Sum
                sourceMap.put("doc_sum", ((JSONObject) obj.get("sum_streamstats")).get("value"));

                //cumulative sum
                if (alias.isEmpty()) {
                    sourceMap.put("cumulative_sum", ((JSONObject) obj.get("cumulative_stats")).get("value"));
                } else {
                    sourceMap.put(alias, ((JSONObject) obj.get("cumulative_stats")).get("value"));
                }
                //logsequence
                sourceMap.put("logsequence", randomLogsequenceNumber++);

                hit.addNfHitSourceMapList(sourceMap);
            }
        }
    }
}
