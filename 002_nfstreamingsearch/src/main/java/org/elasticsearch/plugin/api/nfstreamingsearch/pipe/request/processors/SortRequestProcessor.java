/*
 * Applies a sort construct to the chain and, when it has a limit, returns only the top sorted
 * rows. The constructor reads the limit from the SortCondition and configures a search over all
 * indices. The first modifySearchRequestPerConstruct call builds one field sort per sort field,
 * then tells later processors to sort by them and to search the last index. Every call sets the
 * size, sends it onward as a "Size" request and reapplies the sorts. With a positive limit, a
 * top_hits aggregation carries the rows, and processHit expands them from the parsed response into
 * the hit's source-map list; with limit 0 the size grows each loop and hits pass through
 * unchanged.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.SortCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SortRequestProcessor extends QueryConstructProcessor {
    private boolean initOnce=true;
    /**
     * Built once on the first request modification and reused on every later one.
     */
    private List<SortBuilder<?>> sbl=new LinkedList<>();
    /**
     * Positive values use top_hits, 0 a growing window; a negative value sets neither, so iprSize
     * keeps its last value, starting at 0.
     */
    private long limit=0;
    /**
     * Counts request modifications, starting at 1 on the first, and scales the window when there
     * is no limit.
     */
    private int loopCounter=0;
    private int iprSize;
    public SortRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        SortCondition queryObject=(SortCondition)queryObjectPart.getQueryObject();
        this.limit = queryObject.getSortLimit();
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }
    private static final NFLogger logger = NFLogManager.getLogger(SortRequestProcessor.class);

    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
        super.modifySearchRequestPerConstructAggregation(searchRequest, true,  true, true, true);

        QueryObjectPart qop = this.getQueryPart();
        this.loopCounter++;
        if ( initOnce) {
            initOnce=false;
            SortCondition sortCondition=(SortCondition)qop.getQueryObject();
            String[] sortFields = sortCondition.getSortfields();
            String sortOrder = sortCondition.getSortOrder();

            // Any order other than "asc", in any letter case, gives descending; e.g. "ASC" sorts
            // ascending, "ascending" descending.
            SortOrder so = sortOrder.equalsIgnoreCase("asc")  ? SortOrder.ASC : SortOrder.DESC;

            for ( String sortField: sortFields ) {
                // unmappedType("boolean") lets indices without the field be sorted instead of
                // failing on it.
                SortBuilder<?> sb = SortBuilders.fieldSort(sortField).order(so).unmappedType("boolean");
                sbl.add(sb);
            }
            // announce the sort and the index choice to the later processors
            InterProcessorRequest ipr= new InterProcessorRequest("Sort", null, this.getConstructName(), null);
            ipr.addAttr("SortOn", new SortCapability.SortsAsObject(sbl));
            this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
            InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, this.getConstructName(), null);
            searchipr.addAttr("SearchOnIndices", "LASTINDEX");
            this.sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
        }

        // Example: limit 5 gives size 1 and Modify_Size "5"; limit 0 with a window of 100 on the
        // third call gives size 300.
        if ( limit > 0 ) {
            iprSize=(int)limit;
            // with a limit, a top_hits aggregation returns the sorted rows
            TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("topsorts");
            topHitsAggregationBuilder.sorts(sbl);
            topHitsAggregationBuilder.size((int)limit);
            // The search itself returns one hit, which carries the aggregation's rows.
            searchRequest.source().size(1);
            searchRequest.source().aggregation(topHitsAggregationBuilder);
        } else if ( limit == 0 ) {
            // without a limit, the size grows by one query window per loop
            iprSize = this.loopCounter * this.getQueryContext().getQueryWinSize();
        }
        searchRequest.source().size(limit > 0 ? 1 : iprSize);
        InterProcessorRequest sizeipr= new InterProcessorRequest("Size", null, this.getConstructName(), null );
        sizeipr.addAttr("Modify_Size",Integer.valueOf(iprSize).toString());
        this.sendInterProcessorRequest(sizeipr, InterProcessorRequest.Where.AFTERINCHAIN);
        // Existing sorts are removed first, so repeated calls do not add sbl's sorts more than
        // once.
        SearchSourceUtil.removeSorts(searchRequest.source());
        for( SortBuilder<?> sb : sbl ) {
            searchRequest.source().sort(sb);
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
        // Clears the count that processHit sets to 1 for a limited sort.
        this.count=0;
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap) {
        
        // Without a limit, hits pass through unchanged; with a limit, the one hit of the search
        // gets the whole top_hits list.
        if ( this.limit == 0) return hit;
        hit.setNfHitFlag(true);
        this.count=1;
        JSONObject response = this.getParsedMultiSearchResponse();
        if ( response != null) {
            ObjectMapper mapper = new ObjectMapper();
            // The rows are read from aggregations.topsorts.hits.hits, and each row's _source is
            // parsed into its own map.
            JSONArray hits = (JSONArray)((JSONObject ) ((JSONObject) ((JSONObject)response.get("aggregations")).get("topsorts")).get("hits")).get("hits");
            for ( int i = 0 ; i < hits.size() ; i++ ) {
                Map<String, Object> newSourceMap = new HashMap<String, Object>();
                try {
                    // If parsing fails, the stack trace is printed and an empty map is still added
                    // for that row.
                    newSourceMap = mapper.readValue( ((JSONObject)((JSONObject) hits.get(i)).get("_source")).toString(), new TypeReference<Map<String, Object>>() {
                    });
                } catch (JsonParseException | JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                hit.addNfHitSourceMapList(newSourceMap);
            } 
        }
        return hit;
    }

    @Override
    public boolean handleSortCapability(InterProcessorRequest ipr) {
        // Accepts every sort request without acting on it.
        return true;
    }
}
