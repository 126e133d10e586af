/*
 * Builds and runs a doubly linked chain of query processors, one per parsed query part, and always
 * ends it with an aggregation processor. The constructor first saves parts of the original
 * request: its aggregations, its indices with a temp-index exclusion, its sorts, its must_not and
 * filter clauses and its script fields. Processors can later call getOriginalSearchRequest to
 * rebuild a clean request from that saved state. execute walks from head along the next links. It
 * stops when a processor returns anything but 1, or when a processor has stored an exception or a
 * final response through setNFException or setMsr. run starts execute on the original request and
 * client.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.AppendPreRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.JoinPreRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.RequestProcessorFactory;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.SearchRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.BoolQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.NFSearchRestAction;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.StreamSession;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;

/**
 * The multiple Request processing defined as a Chain here
 *
 */
public class MultiSearchRequestChain implements Runnable {
    private static final NFLogger logger = NFLogManager.getLogger(MultiSearchRequestChain.class);

    /**
     * Parts in query order; the first one becomes the head processor.
     */
    private List<QueryObjectPart> queryObjectList;

    private SearchRequest origSearchRequest;

    private NodeClient client;

    /**
     * Final response stored by a processor; once non-null, execute stops after the current
     * processor.
     */
    private MultiSearchResponse msr;
    private NFSearchException nfException;

    // need this extra multi search response for the
    // stream pagination
    private MultiSearchResponse pageResponse;

    private StreamSession query_ss;

    private NFSearchRestAction.QueryParams query_params;

    private Collection<AggregationBuilder> aggBuildercol;

    private Collection<PipelineAggregationBuilder> pipeAggBuilderCol;

    private List<SearchSourceBuilder.ScriptField> scriptFields;

    /**
     * The request's indices followed by "-tempindex_*", so searches built from it leave out the
     * temporary indices.
     */
    private String[] originalIndices = null;

    /**
     * The original request's sorts, with the _seq_no and _id tie-breakers appended by
     * saveCopyOfSearchRequest.
     */
    private List<SortBuilder<?>> sbl = null;

    private long lokiTotalHits = 0;

    private Object[] sortvalues = null;

    /**
     * Saved copies of the original bool query's must_not and filter clauses, put back by
     * addingFilterInReq.
     */
    private List<QueryBuilder> must_Not = new ArrayList<QueryBuilder>();

    private List<QueryBuilder> filter = new ArrayList<QueryBuilder>();

    /**
     * Latest join and append processors met while building; each processor built after one of them
     * is linked to it.
     */
    private JoinPreRequestProcessor joinPreProcessor = null;

    private AppendPreRequestProcessor appendPreProcessor = null;

    private QueryConstructProcessor head;

    private QueryConstructProcessor tail;

    public QueryConstructProcessor getHead() {
        return head;
    }

    public void setHead(QueryConstructProcessor head) {
        this.head = head;
    }

    /**
     * Needs a non-empty part list, because get(0) throws otherwise. The request's query must be a
     * bool query, or saveMatchPhrase throws ClassCastException.
     */
    public MultiSearchRequestChain(SearchRequest sr, NodeClient nc, List<QueryObjectPart> queryObjectPartList,
            QueryCtx ctx, QueryConstructProcessor.InputStreamType ist, Map<String, Object> sharedMap,
            NFSearchRestAction.UIWinParams uiParams) {

        this.origSearchRequest = sr;
        this.client = nc;
        this.queryObjectList = queryObjectPartList;

        // save for later retrieval
        saveCopyOfSearchRequest(sr);

        RequestProcessorFactory rpf = new RequestProcessorFactory();
        QueryObjectPart qop = queryObjectPartList.get(0);
        // A null previous processor makes this one the head, and only the head receives the UI
        // window parameters.
        QueryConstructProcessor prevProcessor = rpf.getRequestProcessor(qop, ctx, null,
                this);
        prevProcessor.setUiParams(uiParams);
        head = prevProcessor;
        // A processor gets the join or append link before the check that records it. Example with
        // parts [search, join, search]: the join processor gets no join link, and the last search
        // is linked to the join processor.
        for (int i = 1; i < queryObjectPartList.size(); i++) {
            qop = queryObjectPartList.get(i);
            prevProcessor = rpf.getRequestProcessor(qop, ctx, prevProcessor, this);
            if (joinPreProcessor != null && prevProcessor != null) {
                prevProcessor.setJoinPreProcessor(joinPreProcessor);
            }
            if (prevProcessor instanceof JoinPreRequestProcessor) {
                joinPreProcessor = (JoinPreRequestProcessor) prevProcessor;
            }
            if (appendPreProcessor != null && prevProcessor != null) {
                prevProcessor.setAppendPreProcessor(appendPreProcessor);
            }
            if (prevProcessor instanceof AppendPreRequestProcessor) {
                appendPreProcessor = (AppendPreRequestProcessor) prevProcessor;
            }
            // The head is built before this loop, so it never receives the shared map here.
            if (prevProcessor instanceof SearchRequestProcessor) {
                prevProcessor.setSharedMap(sharedMap);
            }
        }

        // append an aggregation processor as the last link of the chain
        QueryObjectPart aggQop = new QueryObjectPart();
        aggQop.setQueryTypeName(QueryObjectPart.QueryObjectType.QUERYAGGREGATION);
        prevProcessor = rpf.getRequestProcessor(aggQop, ctx, prevProcessor, this);
        tail = prevProcessor;
    }

    /**
     * Returns 1 when every processor visited returned 1, including an early stop on an exception
     * or response, and returns 0 as soon as one returns anything else.
     */
    public int execute(SearchRequest request, NodeClient client) {
        // Cleared first, so a result left by an earlier run does not stop this run after the head.
        nfException = null;
        msr = null;
        // request executed synchronously
        int ret = 1;
        // Execute the processors in the order that they were chained
        QueryConstructProcessor qcp = head;
        do {
            if (qcp.execute(request, client) != 1) {
                ret = 0;
                break;
            }
            // stop early once an exception or a final response has been set
            if (nfException != null || msr != null)
                break;
            // Links are typed as RequestChainBase, so each one is cast back to a processor; the
            // walk ends after the tail, whose next link is null.
            qcp = (QueryConstructProcessor) qcp.getRequestChainNext();
        } while (qcp != null);

        return ret;
    }

    public void saveCopyOfSearchRequest(SearchRequest req) {

        // get aggregations from req and just keep them here
        aggBuildercol = req.source().aggregations().getAggregatorFactories();
        pipeAggBuilderCol = req.source().aggregations().getPipelineAggregatorFactories();

        // keep the original indices and exclude the temporary indices
        String origIndices[] = new String[req.indices().length + 1];
        System.arraycopy(req.indices(), 0, origIndices, 0, req.indices().length);
        origIndices[origIndices.length - 1] = "-tempindex_*";
        setOrigIndices(origIndices);

        // get sort from SearchRequest, with _seq_no after it so that rows of equal sort values keep the
        // order they were written in (mvexpand, join max), and _id last so that the sort is unique and
        // search_after goes on past rows of equal sort values without skipping any
        req.source().sort(SortBuilders.fieldSort("_seq_no")).sort(SortBuilders.fieldSort("_id"));
        sbl = req.source().sorts();

        saveMatchPhrase(req);

        // keep a copy of the script fields
        scriptFields = new LinkedList<SearchSourceBuilder.ScriptField>();
        // Copied into a list owned here, so clearing a request's script field list in
        // getOriginalSearchRequest leaves the saved fields intact.
        if (req.source().scriptFields() != null) scriptFields.addAll(req.source().scriptFields());
    }

    private void saveMatchPhrase(SearchRequest req) {

        // The cast throws ClassCastException unless the query is a bool query. The clauses are
        // copied into new lists, so later changes to them do not touch the saved copies.
        BoolQueryBuilder bq = (BoolQueryBuilder) req.source().query();
        BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(bq);
        must_Not = new ArrayList<QueryBuilder>(boolQueryBuilderExtended.getMustNot());
        // also save match_phrase & exist filters from filter clause
        filter = new ArrayList<QueryBuilder>(boolQueryBuilderExtended.getFilter());
    }

    /**
     * Returns a new request built from req with every aggregation removed. The saved aggregations
     * and script fields are added back only when their flags are set, and the saved must_not and
     * filter clauses are always reapplied. Example: (req, false, true) gives no aggregations but
     * the original script fields.
     */
    public SearchRequest getOriginalSearchRequest(SearchRequest req, boolean withAggregation, boolean withScriptedFields) {
        SearchRequest sr = new SearchRequest(req);
        // Remove any aggregations that have been added so far
        SearchSourceUtil.removeAggregations(sr.source());
        if (withAggregation) {
            // Reapply the original set of aggregations
            for (AggregationBuilder ab : aggBuildercol)
                sr.source().aggregation(ab);
            for (PipelineAggregationBuilder ab : pipeAggBuilderCol) {
                sr.source().aggregation(ab);
            }
        }
        // Cleared before adding, so the saved fields are not doubled when the source already
        // carries them.
        if (sr.source().scriptFields() != null) sr.source().scriptFields().clear();
        if (withScriptedFields) {
            sr.source().scriptFields().addAll(scriptFields);
        }
        // reapply the saved must_not and filter clauses
        return addingFilterInReq(sr);
    }

    /**
     * Only bool queries get the saved clauses back; any other query is returned unchanged. The
     * saved filter list is passed both to addMatchPhrase and to addExistFilter.
     */
    private SearchRequest addingFilterInReq(SearchRequest sr) {

        if (sr.source().query() instanceof BoolQueryBuilder) {
            BoolQueryBuilder qb = (BoolQueryBuilder) sr.source().query();
            BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);
            qb = boolQueryBuilderExtended.addMustNot(must_Not);
            qb = boolQueryBuilderExtended.addMatchPhrase(filter);
            qb = boolQueryBuilderExtended.addExistFilter(filter);
            sr.source().query(qb);
        }
        return sr;
    }

    public String[] getOrigIndices() {
        return originalIndices;
    }

    public void setOrigIndices(String[] originalIndices) {
        this.originalIndices = originalIndices;
    }

    public QueryConstructProcessor getTail() {
        return tail;
    }

    public void setTail(QueryConstructProcessor tail) {
        this.tail = tail;
    }

    public MultiSearchResponse getMsr() {
        return msr;
    }

    public void setMsr(MultiSearchResponse msr) {
        this.msr = msr;
    }

    public NFSearchException getNFException() {
        return nfException;
    }

    public void setNFException(NFSearchException e) {
        nfException = e;
    }

    public QueryConstructProcessor getChainHead() {
        return head;
    }

    public QueryConstructProcessor getChainTail() {
        return tail;
    }

    public MultiSearchResponse getPageResponse() {
        return pageResponse;
    }

    public void setPageResponse(MultiSearchResponse pageResponse) {
        this.pageResponse = pageResponse;
    }

    public StreamSession getQuery_ss() {
        return query_ss;
    }

    public void setQuery_ss(StreamSession query_ss) {
        this.query_ss = query_ss;
    }

    public void setQuery_params(NFSearchRestAction.QueryParams query_params) {
        this.query_params = query_params;
    }

    public void setQueryObjectList(List<QueryObjectPart> queryObjectList) {
        this.queryObjectList = queryObjectList;
    }

    public List<QueryObjectPart> getQueryObjectList() {
        return this.queryObjectList;
    }

    public Object[] getSortvalues() {
        return sortvalues;
    }

    public void setSortvalues(Object[] sortvalues) {
        this.sortvalues = sortvalues;
    }

    /**
     * True while an append's sub-search brought a full window in the last pass without error, in a
     * chain headed by a search (which runs every stage while this holds): the query goes on past the main rows.
     */
    public boolean isAppendPending() {
        // Returns false at once when the head is not a SearchRequestProcessor or an exception is
        // set. Otherwise it looks for a processor directly after an append processor whose
        // processed hits reach the window size. Example: window 100 with 100 processed gives true;
        // 99 gives false.
        for (QueryConstructProcessor qcp = head; qcp != null && nfException == null && head instanceof SearchRequestProcessor; qcp = (QueryConstructProcessor) qcp.getRequestChainNext())
            if (qcp.getRequestChainPrev() instanceof AppendPreRequestProcessor && qcp.getChainInputStream().getProcessedHits() >= qcp.getQueryContext().getQueryWinSize())
                return true;
        return false;
    }

    @Override
    public void run() {
        // Runs on the calling thread and drops the return code; callers read the outcome through
        // getMsr and getNFException.
        execute(origSearchRequest, client);
    }

    public List<SortBuilder<?>> getSbl() {
        return sbl;
    }

    public NodeClient getClient() {
        return client;
    }

    public void setSbl(List<SortBuilder<?>> sbl) {
        this.sbl = sbl;
    }

    /**
     * Returns its argument, so a caller can store and use the count in one expression.
     */
    public long setLokiTotalHits(long totalHits) {
        this.lokiTotalHits = totalHits;
        return totalHits;
    }

    public long getLokiTotalHits() {
        return this.lokiTotalHits;
    }

    public List<SearchSourceBuilder.ScriptField> getScriptFields() {
        return this.scriptFields;
    }
}
