/*
 * Serves a streaming multi-search endpoint and several admin endpoints under a configurable base
 * URL. prepareRequest dispatches on the raw path: maintenance paths (old-index deletion,
 * knowledge-base JSON, default parser config, delete-config update, parser index) build a fixed
 * answer, and every other path goes to prepareRequestTempIndex. That path reads the plugin's query
 * context, paging window and query string from the body, then either starts a new run or answers a
 * progress or cancel call for a session kept in the static streamSessionMap, keyed by request id.
 * A run builds a MultiSearchRequestChain and resubmits it to a bounded executor until the session
 * leaves PROCESSING or is cancelled. cleanupStreamSession then deletes the temporary indices the
 * chain's output streams created and drops the session from the map.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Level;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cav.util.NfRestUtil;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.DedupCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.NetForestRunner;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.QueryObject;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ScriptedField;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.CompoundQueryObject;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryAggregationProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.RequestProcessorUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.MultiSearchRequestChain;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFTempIndexOutputStream;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.QueryProcessorChainThreadPoolExecutor;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.StreamSession;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.search.RestMultiSearchAction;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One handler instance is registered on every route below, so its instance fields are shared by
 * all requests it serves.
 */
public class NFSearchRestAction extends BaseRestHandler {

    private static final NFLogger logger = NFLogManager.getLogger(NFSearchRestAction.class);
    /**
     * Maps a client request id to its live session. Request threads, the background threads
     * started for EXECUTE, and executor workers all read and change sessions through this map. The
     * constructor replaces it with a new empty map each time it runs.
     */
    private static ConcurrentHashMap<String, StreamSession> streamSessionMap;
    /**
     * Time of the last sweep for idle sessions in checkAndCleanupSession; a new sweep runs only
     * once more than sessionaudit.time minutes have passed since this value.
     */
    private static long lastSessionMapAuditTimeStamp;
    /**
     * Starts true and is cleared at the end of the first successful cleanResidualIndices, so the
     * tempindex* sweep runs once per JVM rather than once per request.
     */
    private static boolean cleanupOnStartup = true;
    /**
     * Read from MULTI_ALLOW_EXPLICIT_INDEX and passed to parseMultiLineRequest, which decides from
     * it whether per-line index headers in the msearch body are accepted.
     */
    private final boolean allowExplicitIndex;
    private static final String apiString = "/_msearch";
    private static final String parserIndex = "/_parserIndex";
    private static final String searchJobAPIString = apiString + "/job";
    private static final String nfAgentConfigDump = "/_nfagentconfigdump";
    private static final String defaultParser = "/defaultparser";
    private static final String KBJSON = "/kbjson";
    private static final String curatorUpdateDeleteYml = "/updatedeleteyml";
    private static final String deleteoldindices = "/deleteoldindices";
    /**
     * Default prefix for every registered route; the constructor replaces it with the value from
     * NfRestUtil.applyBaseUrl before any route is registered.
     */
    private String baseUrl = "/netforest";
    /**
     * Runs one processing round of a MultiSearchRequestChain per submit;
     * processRequestTillComplete blocks on each returned Future.
     */
    private ExecutorService queryExecutor;
    /**
     * Set to true by getDBSource when the log_source parameter equals loki_cluster, ignoring case.
     */
    private boolean lokiEnable = false;
    
    public class QueryParams {

        String from;
        String to;
        String queryString;
        String format;

        public String getqueryString()
        {
            return this.queryString;
        }

    }

    /**
     * Paging window for the documents returned to the UI; the defaults (send documents, page 0, 50
     * per page) apply when the body has no ui_display_win object or it cannot be read.
     */
    public class UIWinParams {
        private boolean sendDoc = true;
        private int page_num = 0;
        private int page_size = 50;
    }
    
    /**
     * Registers GET and POST for the msearch and job routes at three path depths, so {index} and
     * {type} become path parameters, plus the admin routes. It also sizes the executor that runs
     * query chains.
     */
    @Inject
    public NFSearchRestAction(Settings settings, RestController controller) {
        baseUrl = NfRestUtil.applyBaseUrl(settings);
        controller.registerHandler(GET, baseUrl + apiString, this);
        controller.registerHandler(POST, baseUrl + apiString, this);
        controller.registerHandler(GET, baseUrl + "/{index}" + apiString, this);
        controller.registerHandler(POST, baseUrl + "/{index}" + apiString, this);
        controller.registerHandler(GET, baseUrl + "/{index}/{type}" + apiString, this);
        controller.registerHandler(POST, baseUrl + "/{index}/{type}" + apiString, this);

        controller.registerHandler(GET, baseUrl + searchJobAPIString, this);
        controller.registerHandler(POST, baseUrl + searchJobAPIString, this);
        controller.registerHandler(GET, baseUrl + "/{index}" + searchJobAPIString, this);
        controller.registerHandler(POST, baseUrl + "/{index}" + searchJobAPIString, this);
        controller.registerHandler(GET, baseUrl + "/{index}/{type}" + searchJobAPIString, this);
        controller.registerHandler(POST, baseUrl + "/{index}/{type}" + searchJobAPIString, this);
        controller.registerHandler(GET, baseUrl + parserIndex, this);
        controller.registerHandler(GET, baseUrl + nfAgentConfigDump +defaultParser, this);
        controller.registerHandler(GET, baseUrl + nfAgentConfigDump +KBJSON, this);
        controller.registerHandler(POST, baseUrl + curatorUpdateDeleteYml, this);
        controller.registerHandler(GET, baseUrl +deleteoldindices, this);
        
        // This setting controls whether index names inside the msearch body lines may override the
        // path index.
        this.allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
        streamSessionMap = new ConcurrentHashMap<>();
        lastSessionMapAuditTimeStamp = System.currentTimeMillis();
        // A value of -1 (the default) or any non-positive value means the pool size is derived
        // from the processor count below.
        int poolSize = settings.getAsInt("streamingsearch.executor.poolsize", -1);
        int taskQueueSize = settings.getAsInt("streamingsearch.executor.taskqueuesize", 100);
        // Half the processors, but one thread on machines with fewer than four: 8 processors give
        // 4 threads, 4 give 2, and 3 give 1.
        if (poolSize <= 0) {
            poolSize = Runtime.getRuntime().availableProcessors();
            if (poolSize < 4) poolSize = 1;
            else poolSize = poolSize >> 1;
        }
        // Core and maximum size are equal, so the pool is fixed at poolSize threads; waiting
        // rounds queue in a bounded queue of taskQueueSize entries, 100 by default.
        queryExecutor = new QueryProcessorChainThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(taskQueueSize));

    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        
        String maxDocs="";
        QueryCtx qc = new QueryCtx();

        // Clears any log context left on this pooled request thread by an earlier request;
        // prepareRequestTempIndex sets a new one once the query start time is known.
        NFLogger.logctx.set(null);

        getDBSource(request);

        // Runs before dispatch, so the first request on any route, admin or search, triggers the
        // one-time sweep of old temp indices.
        cleanResidualIndices(client);

        final String rawPath = request.rawPath();

        // Each maintenance branch does its work now, while the request is prepared, and returns a
        // consumer that only sends the ready response.
        if (rawPath.endsWith("/deleteoldindices")) {
            DeleteOldIndicesUtil deleteOldIndex = new DeleteOldIndicesUtil(baseUrl);
            final String deleteResponse = deleteOldIndex.deleteOldIndices(client);
            final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK,deleteResponse);
            return channel -> { channel.sendResponse(bytesRestResponse); };
        }

        if (rawPath.endsWith("/_nfagentconfigdump/kbjson")) {
            // Locks on the handler so two concurrent kbjson calls cannot both delete and refill
            // the knowledge-base index at once.
            synchronized(this){

                try{
                   
                    IndicesExistsResponse res = client.admin().indices().prepareExists("knowledge_based_json").get();
                    // The index is rebuilt when it is missing, or when it exists but a search
                    // returns no hits; a populated index is left alone.
                    if(!res.isExists() || (res.isExists() && !checkKbEntryExists(client))){

                        if(res.isExists()) {
                            // The empty index is removed first so NFAgentConfigUtil fills a fresh
                            // one.
                            deleteIndices(client, new String[] {"knowledge_based_json"});
                        }
                        NFAgentConfigUtil KbJson = new NFAgentConfigUtil();
	            
	                    final String KbJsonResponse = KbJson.nfAgentKBJSON(client);
                        // After the fill, an index still without hits is treated as a failure; the
                        // thrown exception is turned into an error response by the catch below.
                        if (!checkKbEntryExists(client)) {
                            throw new RuntimeException("No hits in kbjson index");
                        }
                        final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK,KbJsonResponse);
                        return channel -> { channel.sendResponse(bytesRestResponse); };
                    }
                    else
                    {
                        final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK,"Kbjson already exists");
                        return channel -> { channel.sendResponse(bytesRestResponse); };
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // The error response is built from the channel and the exception, so the
                    // client gets the standard Elasticsearch error body and status.
                    return channel -> channel.sendResponse(new BytesRestResponse(channel, e));
                }
            }
        }

        if (rawPath.endsWith("/_nfagentconfigdump/defaultparser")){
            // The agentType parameter defaults to nfagent when absent.
            String agentParam = request.param("agentType");
            if (agentParam == null) agentParam="nfagent";
            String defaultIndex="";
            try{
                // Only nfagent and forwarder map to a default index name; the matching index is
                // deleted below so nfAgentDefault rebuilds it on every call.
                if (agentParam.equals("nfagent")) defaultIndex="nfagent_config_default";
                if (agentParam.equals("forwarder")) defaultIndex="forwarder_config_default";
                IndicesExistsResponse res = client.admin().indices().prepareExists(defaultIndex).get();
                if(res.isExists())
                {
                    deleteIndices(client, new String[] {defaultIndex});
                }
                NFAgentConfigUtil defaultParser = new NFAgentConfigUtil();
	            final String defaultResponse = defaultParser.nfAgentDefault(client,agentParam);
                final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK,defaultResponse);
                return channel -> { channel.sendResponse(bytesRestResponse); };

            }catch(Exception e) {
                e.printStackTrace();
                return channel -> channel.sendResponse(new BytesRestResponse(channel, e));
            }
        }

        if (rawPath.endsWith("updatedeleteyml")){
            DeleteOldIndicesUtil deleteOldIndex = new DeleteOldIndicesUtil(baseUrl);
	        // The raw body is passed as UTF-8 text to updateDeleteConfigIndex, and its result
	        // string becomes the response body.
	        final String updatebody = request.content().utf8ToString();
	        final String updateResponse = deleteOldIndex.updateDeleteConfigIndex(updatebody,client);
	        final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK,updateResponse);
            return channel -> { channel.sendResponse(bytesRestResponse); };
        }

        if (rawPath.endsWith("_parserIndex")){

                    try {
                        // The parser index is built only when it does not exist yet; later calls
                        // answer that parsers are already indexed.
                        IndicesExistsResponse res = client.admin().indices().prepareExists("parsers_all_index").get();
                        if (!res.isExists()) {
                            ParserUtil parUtil = new ParserUtil();

                            final String response = parUtil.parserIndex(client);

                            final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK, response);
                            return channel -> {
                                channel.sendResponse(bytesRestResponse);
                            };
                        } else {
                            final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK, "Parsers already indexed.");
                            return channel -> { channel.sendResponse(bytesRestResponse); };
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return channel -> channel.sendResponse(new BytesRestResponse(channel, e));
                    }

            
        }

        //branches out to different execution paths based on request (temp index, summary index etc)
        boolean isSummaryIndex = false;
        // Summary-index handling is requested through the isSummaryIndex parameter and defaults to
        // false.
        if (request.paramAsBoolean("isSummaryIndex", false)) isSummaryIndex = true;
        // MaxDocs defaults to 100 when absent; hasMaxDocs ends up true on both branches. A
        // non-numeric value makes Integer.parseInt throw out of prepareRequest.
        maxDocs = request.param("MaxDocs");
        boolean hasMaxDocs = false;
        if (maxDocs == null) {
            maxDocs = "100";
            hasMaxDocs=true;
           
        }
        else{
            hasMaxDocs=true;

        } 
        qc.setMaxDocs(Integer.parseInt(maxDocs));
        qc.setHasMaxDocs(hasMaxDocs);

        // Reading these parameters marks them as consumed, which Elasticsearch requires before it
        // accepts a request that carries them.
        boolean hasLargeDataSet = request.paramAsBoolean("LargeDataSet",false);
        boolean fetchAllDoc = request.paramAsBoolean("FetchAllDoc", false);
        return prepareRequestTempIndex(request, client, isSummaryIndex, hasMaxDocs,  hasLargeDataSet, fetchAllDoc, qc,maxDocs);
    }

    /**
     * Runs a default search on knowledge_based_json and reports whether it returned at least one
     * hit.
     */
    private boolean checkKbEntryExists(NodeClient client) {
        SearchResponse searchResponse = client.prepareSearch("knowledge_based_json").execute().actionGet();
        if (searchResponse.getHits().getHits().length == 0 ) {
            logger.info("Check KB Entry returning FALSE");
            return false;
        }
        logger.info("Check KB Entry returning TRUE");
        return true;
    }

    /**
     * Drives the search path: preprocess the body, then route by query operation to a new run, a
     * progress update, a cancel or an error. The thread-local log context is cleared in finally on
     * every exit.
     */
    private RestChannelConsumer prepareRequestTempIndex(RestRequest request, NodeClient client, boolean isSummaryIndex,  boolean hasMaxDocs,boolean hasLargeDataSet, boolean fetchAllDoc, QueryCtx qc,String maxDocs) throws NFSearchException {
        RestChannelConsumer rc = null;
        // Shared among the processors of the chain built in processIndividualRequests.
        Map<String, Object> sharedMap = new HashMap<>();
        // Keyed by the order of compiled query lines in the body; only entry 0 is read later.
        Map<Integer, CompoundQueryObject> compoundQueryObjectMap = new HashMap<>();
        QueryParams qp = new QueryParams();
        UIWinParams uiParams = new UIWinParams();
        // Stock Elasticsearch refuses a request whose path parameters were not read; error and cancel answers skip parseMultiSearchRequest, which reads them.
        request.param("index"); request.param("type");

        try {
            // Returns a non-null consumer only when preprocessing failed; on success it fills qc,
            // qp, uiParams and compoundQueryObjectMap.
            RestChannelConsumer rcc = preprocessRequest(request, client, sharedMap, compoundQueryObjectMap, qc, qp, uiParams);
            
            //if error in request pre-processing, then send error message
            if (rcc != null) return rcc;

            // A log context is set only when query_context supplied a positive start time.
            if (qc.getQueryStartTime() > 0) NFLogger.logctx.set(logger.getLogCtx(qc.getRequestId(), qc.getQueryOP(), qc.getLvl()));

            //dont create summary index if request is only for log messages
            CompoundQueryObject compoundQueryObject = compoundQueryObjectMap.get(0);
            if (compoundQueryObject != null) {
                List<QueryObjectPart> queryObjPartList = compoundQueryObject.getQueryObjectPartList();
                // For example, a query of the form "a query | stats ..." (QUERY then STATS) keeps
                // the summary index, while QUERY followed by any other kind of part turns it off;
                // single-part queries keep the flag as requested.
                if (queryObjPartList.size() > 1 && isSummaryIndex == true &&
                        (queryObjPartList.get(0).getQueryTypeName() == QueryObjectPart.QueryObjectType.QUERY &&
                                queryObjPartList.get(1).getQueryTypeName() != QueryObjectPart.QueryObjectType.STATS)) {
                        isSummaryIndex = false;
                }
            }

            // Ids that start with random_ skip the session lookup and always start a new run;
            // other ids are matched against streamSessionMap.
            if (!qc.getRequestId().startsWith("random_")) {
                    StreamSession ss = streamSessionMap.get(qc.getRequestId());

                switch (qc.getQueryOP()) {
                    case EXECUTE:
                    case EXECUTESYNC:
                    case UPDATEPROGRESS:
                        if (ss == null) {
                            // A progress poll for an id that has no session is turned into EXECUTE
                            // and starts a new background run.
                            if (qc.getQueryOP()==QueryCtx.QueryOP.UPDATEPROGRESS) qc.setQueryOP(QueryCtx.QueryOP.EXECUTE);
                            rc = handleNewQueryRequest(request, client, compoundQueryObjectMap, sharedMap, isSummaryIndex, hasMaxDocs, qc, maxDocs, qp, uiParams);
                        } else {
                            // reqQc and qc are the same object on this call.
                            rc = handleStreamingRequestProgressUpdate(request, client, ss, qc, uiParams, qc);
                        }
                        break;
                    case CANCEL:
                        // ss may be null here; handleStreamingCancelRequest still answers with
                        // CANCEL status.
                        rc = handleStreamingCancelRequest(request, client, ss, qc);
                        break;
                    default:
                        rc = handleErrorResponse(client, "Wrong Query Operation in query context", null, qc);
                        break;
                }
            } else rc = handleNewQueryRequest(request, client, compoundQueryObjectMap, sharedMap, isSummaryIndex, hasMaxDocs, qc, maxDocs, qp, uiParams);

        } finally {
            // Removing the thread-local here means the consumer returned below runs without this
            // request's log context.
            NFLogger.logctx.remove();
        }

        return rc;
    }

    /**
     * Only the loki_cluster value changes state; nfdb_cluster and any other value leave lokiEnable
     * as it is.
     */
    private void getDBSource(RestRequest request)
    {
        String db_source = request.param("log_source");
        if(db_source != null)
        {    
            if (db_source.equalsIgnoreCase("loki_cluster")) lokiEnable=true;
            else if (db_source.equalsIgnoreCase("nfdb_cluster")) { }
        }
    }

    /**
     * Reads the current result window from the chain's tail, which must be a
     * QueryAggregationProcessor. EXECUTESYNC asks for maxDocs documents with from -1; a UI page
     * asks for page_num * page_size, for example page 3 of size 20 gives from 60 and size 20; and
     * sendDoc false asks for size 0.
     */
    private RestChannelConsumer getResponseFromQueryAggregationProcessor(SearchRequest request, NodeClient client, StreamSession ss, QueryCtx reqQc, UIWinParams uiParams, QueryCtx qc) {
        NFSearchResponse nfsr = null;
        RestChannelConsumer rc = null;
        QueryConstructProcessor qcp = ss.getMsrc().getChainTail();
        
        if (qcp instanceof QueryAggregationProcessor) {
            QueryAggregationProcessor qap = (QueryAggregationProcessor)qcp;
            MultiSearchResponse msr = null;
            int from, size;
            if (qc.getQueryOP()==QueryCtx.QueryOP.EXECUTESYNC) {
                from = -1;
                size = qc.getMaxDocs();
            } else if (uiParams.sendDoc) {
                from = uiParams.page_num * uiParams.page_size;
                size = uiParams.page_size;
            } else {
                from = -1;
                size = 0;
            }
            
            msr = qap.executeAndGetDocsForWindow(request, client, from, size);
            // Copies the session status into the request context so the response reports
            // PROCESSING, COMPLETED or ERROR as the session currently stands.
            reqQc.setQs(ss.qs);
            // A stored chain exception takes precedence over any documents fetched for the window.
            nfsr = (ss.getMsrc().getNFException() != null)? new NFSearchResponse(ss.getMsrc().getNFException(), reqQc, ss) : new NFSearchResponse(msr, reqQc, ss);
            
            logger.debug("getResponseFromQueryAggregationProcessor : before send response");
            final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK, nfsr.toString());
            // Echoes the session's request id in a Set-Cookie header on every answer.
            bytesRestResponse.addHeader("Set-Cookie", "X-Cav-RequestId=" + ss.requestId);
            rc = channel -> { channel.sendResponse(bytesRestResponse); }; 
            logger.debug("getResponseFromQueryAggregationProcessor : after send response");
            return rc;
        } else {
            // Any other tail type is answered with a 500 error through handleErrorResponse.
            return handleErrorResponse(client, "Internal Error, QueryAggregateProcessor not found at tail", null, qc);
        }
    }

    /**
     * Answers a call for an existing session: counters are updated before the window is read, so
     * the response reflects the latest round. The cleanup decision comes only after the response
     * is built, because cleanup can delete the temp indices the tail reads from.
     */
    private RestChannelConsumer handleStreamingRequestProgressUpdate(RestRequest request, NodeClient client, StreamSession ss, QueryCtx reqQc, UIWinParams uiParams, QueryCtx qc) {
        MultiSearchRequest multiSearchRequest = null;
        
        try {
             // The body is parsed again only to recover the SearchRequest that the tail processor
             // runs the window query against.
             multiSearchRequest = parseMultiSearchRequest(request);
        } catch (IOException e) {
            return handleErrorResponse(client, "Error in parsing MultiSearchRequest", e, qc);
        }

        List<SearchRequest> searchRequests = multiSearchRequest.requests();
        updateStreamingSession(reqQc, ss);

        RestChannelConsumer rcc = getResponseFromQueryAggregationProcessor(searchRequests.get(0), client, ss, reqQc, uiParams, qc);
        
        checkAndCleanupSession(client, ss, qc.getQueryOP());
        return rcc;
    }

    /**
     * Marks a live session PENDINGCANCEL and answers with whatever MultiSearchResponse the chain
     * holds, or none when there is no session. checkAndCleanupSession then deletes a session that
     * is no longer PROCESSING; a running one is left for processRequestTillComplete to stop.
     */
    private RestChannelConsumer handleStreamingCancelRequest(RestRequest request, NodeClient client, StreamSession ss, QueryCtx qc) {
        updateStreamingSession(qc, ss);
        NFSearchResponse nfsr = new NFSearchResponse((ss == null) ? null : ss.getMsrc().getMsr(), qc, ss);
        final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK, nfsr.toString());
        bytesRestResponse.addHeader("Set-Cookie", "X-Cav-RequestId=" + qc.getRequestId());
        RestChannelConsumer rc = channel -> { channel.sendResponse(bytesRestResponse); };
        checkAndCleanupSession(client, ss, qc.getQueryOP());
        return rc;
    }

    /**
     * Logs the message, marks both the request context and any session with the same id as ERROR,
     * and lets checkAndCleanupSession act on that. For EXECUTE, the ERROR status makes it delete
     * the session's indices. The answer always carries status 500 and the request id cookie.
     */
    private RestChannelConsumer handleErrorResponse(NodeClient client, String msg, Exception ex, QueryCtx qc) {
        if (ex != null) {
            logger.error(msg, ex);
            ex.printStackTrace();
        } else {
            logger.error(msg);
        }
        NFSearchException nfex = new NFSearchException(msg, ex);
        qc.setQs(QueryCtx.QueryStatus.ERROR);
        NFSearchResponse nfsr = new NFSearchResponse(nfex, qc, null);
        StreamSession ss = streamSessionMap.get(qc.getRequestId());
        if (ss != null) {
                ss.qs = QueryCtx.QueryStatus.ERROR;
            checkAndCleanupSession(client, ss, qc.getQueryOP());
        }
        
        final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, nfsr.toString());
        bytesRestResponse.addHeader("Set-Cookie", "X-Cav-RequestId=" + qc.getRequestId());
        return channel -> { channel.sendResponse(bytesRestResponse); };
    }

    // Stock Elasticsearch rejects the plugin's own keys in a search body (preprocessRequest reads them),
    // so the msearch is parsed without them.
    private MultiSearchRequest parseMultiSearchRequest(RestRequest request) throws IOException {
        // Turns each header and body line pair of the msearch body into a SearchRequest. Each body
        // is read into a map, the two plugin keys are dropped, and the map is written back to JSON
        // for SearchSourceBuilder to parse.
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        // Index options come from the URL parameters, falling back to the defaults of a fresh
        // MultiSearchRequest.
        RestMultiSearchAction.parseMultiLineRequest(request, IndicesOptions.fromRequest(request, multiSearchRequest.indicesOptions()), allowExplicitIndex, (searchRequest, parser) -> {
            Map<String, Object> source = parser.map();
            source.remove("query_context");
            source.remove("ui_display_win");
            searchRequest.source(SearchSourceBuilder.fromXContent(XContentType.JSON.xContent().createParser(parser.getXContentRegistry(),
                    LoggingDeprecationHandler.INSTANCE, Strings.toString(XContentFactory.jsonBuilder().map(source))), false));
            multiSearchRequest.add(searchRequest);
        });
        return multiSearchRequest;
    }

    /**
     * Starts a run for the first search request only. EXECUTE hands the whole run to a new thread
     * and answers at once with an empty result and the request id, so the client must poll with
     * UPDATEPROGRESS. Any other operation runs inline, blocking this request thread until the loop
     * ends, and then answers with the current window and cleans up.
     */
    private RestChannelConsumer handleNewQueryRequest(RestRequest request, NodeClient client, Map<Integer, CompoundQueryObject> compoundQueryObjectMap, Map<String, Object> sharedMap, boolean isSummaryIndex,
                                                        boolean hasMaxDocs,QueryCtx qc , String maxDocs, QueryParams qp, UIWinParams uiParams) {
        RestChannelConsumer rcc = null;
        MultiSearchRequest multiSearchRequest = null;
        
        try {
            multiSearchRequest = parseMultiSearchRequest(request);
        } catch (IOException e) {
            return handleErrorResponse(client, "Error in parsing MultiSearchRequest", e, qc);
        }

        List<SearchRequest> searchRequests = multiSearchRequest.requests();
     
        // A first request with no target indices is answered with an error and no session is
        // created.
        if (searchRequests.get(0).indices().length > 0) {
            if (qc.getQueryOP()==QueryCtx.QueryOP.EXECUTE) {
                // The thread shares qc, sharedMap and the param objects with this call;
                // processIndividualRequests also stores qc in the session as ss.qc.
                Thread thread = new Thread(()->processIndividualRequests(client, searchRequests.get(0), compoundQueryObjectMap.get(0), sharedMap,
                        isSummaryIndex , hasMaxDocs,qc,maxDocs, qp, uiParams));
                thread.start();

                // The cast selects the MultiSearchResponse constructor, since a bare null would
                // also match the one taking an exception.
                NFSearchResponse nfsr = new NFSearchResponse((MultiSearchResponse)null, qc, null);
                final BytesRestResponse bytesRestResponse = new BytesRestResponse(RestStatus.OK, nfsr.toString());
                bytesRestResponse.addHeader("Set-Cookie", "X-Cav-RequestId=" + qc.getRequestId());
                return channel -> { channel.sendResponse(bytesRestResponse); }; 
            }
            logger.debug("Before processIndividualRequests");
            processIndividualRequests(client, searchRequests.get(0), compoundQueryObjectMap.get(0), sharedMap,isSummaryIndex , hasMaxDocs, qc, maxDocs, qp, uiParams);
            logger.debug("after processIndividualRequests");
            // The session was registered under this id by updateStreamingSession inside
            // processIndividualRequests.
            StreamSession ss = streamSessionMap.get(qc.getRequestId());
            logger.debug("StreamSession is for requestid", ss.requestId);
            rcc = getResponseFromQueryAggregationProcessor(searchRequests.get(0), client, ss, qc, uiParams, qc);
            logger.debug("after getResponseFromQueryAggregationProcessor and before checkAndCleanupSession");
            // For EXECUTESYNC this deletes the session and its temp indices right after the
            // response is built.
            checkAndCleanupSession(client, ss, qc.getQueryOP());
            logger.debug("after checkAndCleanupSession");
            return rcc;
        }
        return handleErrorResponse(client, "Invalid Search Request. It has no indices in request ", null, qc);
    }
    
    /**
     * Creates or advances the session for the context's operation and returns it, looking it up by
     * request id when none is passed. EXECUTE and EXECUTESYNC register a new PROCESSING session
     * when none exists. Otherwise they refresh totalCount while it is still 0, add the chain
     * head's processed-hit figure to processedCount, and take matchedCount from the tail's total
     * hits.
     */
    private  StreamSession updateStreamingSession(QueryCtx qc, StreamSession ss) {
        if (ss == null) ss = streamSessionMap.get(qc.getRequestId());

        switch (qc.getQueryOP()) {
            case EXECUTE:
            case EXECUTESYNC:
                if (ss == null) {
                    ss = new StreamSession();
                    ss.startTime = ss.lastAccessTime = System.currentTimeMillis();
                    ss.requestId = qc.getRequestId();
                    ss.qs = QueryCtx.QueryStatus.PROCESSING;
                    streamSessionMap.put(qc.getRequestId(), ss);
                } else {
                    if (ss.stat.totalCount == 0) {
                        ss.stat.totalCount = ss.getMsrc().getChainHead().getChainInputStream().getTotalHits();
                    }
                    long newHitCount = ss.getMsrc().getChainHead().getChainInputStream().getProcessedHits();
                    ss.stat.processedCount += newHitCount;

                    ss.stat.matchedCount = ss.getMsrc().getChainTail().getChainInputStream().getTotalHits();

                    // Completion needs no pending append and either a round that added nothing or
                    // all hits processed. For example, with 1000 total hits and rounds of 400, 400
                    // and 200, the third round reaches 1000 and completes; a round adding 0
                    // completes at once.
                    if (!(ss.stat.processedCount < ss.stat.totalCount && newHitCount > 0) && !ss.getMsrc().isAppendPending()) {
                        logger.debug("UpdateStreamSession: setting query status completed");
                        qc.setQs(QueryCtx.QueryStatus.COMPLETED);
                        ss.qs = QueryCtx.QueryStatus.COMPLETED;
                    }
                }
                break;
            // A cancel marks a live session PENDINGCANCEL, which stops the loop in
            // processRequestTillComplete; the request context reports CANCEL even when no session
            // exists.
            case CANCEL:
                if (ss != null) {
                    ss.state = StreamSession.StreamState.PENDINGCANCEL;
                    qc.setQs(QueryCtx.QueryStatus.CANCEL);
                } else {
                    qc.setQs(QueryCtx.QueryStatus.CANCEL);
                }
                break;
            // UPDATEPROGRESS and other operations leave an existing session unchanged; only a
            // missing session turns the context status to CANCEL.
            default:
                if (ss == null) {
                    qc.setQs(QueryCtx.QueryStatus.CANCEL);
                }
                break;
        }
        return ss;
    }

    /**
     * Applies the per-operation cleanup policy after a response is built, then runs the periodic
     * sweep of idle sessions. The idle limit 15 * 60 * 1000 is 900000 ms, or 15 minutes, measured
     * from lastAccessTime. That time is set when the session is created and refreshed only by
     * UPDATEPROGRESS calls.
     */
    private void checkAndCleanupSession(NodeClient client, StreamSession ss, QueryCtx.QueryOP qop) {
        if (ss == null) return;

        switch (qop) {
            case EXECUTE:
                // A cancelled or failed run is deleted now; a run idle for over 15 minutes is only
                // marked PENDINGCANCEL, so its loop stops and cleans up on its next check.
                if (ss.state == StreamSession.StreamState.PENDINGCANCEL || ss.qs == QueryCtx.QueryStatus.ERROR) {
                    ss.state = StreamSession.StreamState.TERMINATING;
                    cleanupStreamSession(client, ss);
                } else if (System.currentTimeMillis() - ss.lastAccessTime > 15 * 60 * 1000) {
                    ss.state = StreamSession.StreamState.PENDINGCANCEL;
                }
                break;
            case EXECUTESYNC:
                    // Synchronous runs never outlive their single answer.
                    ss.state = StreamSession.StreamState.TERMINATING;
                    cleanupStreamSession(client, ss);
                    break;
            case UPDATEPROGRESS:
                    ss.lastAccessTime = System.currentTimeMillis();
                break;
            case CANCEL:
                // A cancel deletes at once only when nothing is still processing; otherwise the
                // executing loop sees PENDINGCANCEL and cleans up after its current round.
                if (ss.qs != QueryCtx.QueryStatus.PROCESSING) {
                    ss.state = StreamSession.StreamState.TERMINATING;
                    cleanupStreamSession(client, ss);
                } else {
                    ss.state = StreamSession.StreamState.PENDINGCANCEL;
                }
                break;
            case CHECKCANCEL:
                if (System.currentTimeMillis() - ss.lastAccessTime > 15 * 60 * 1000) {
                    ss.state = StreamSession.StreamState.TERMINATING;
                    cleanupStreamSession(client, ss);
                }
                break;
            default:
                break;
        }

        try {
            // sessionaudit.time is in minutes; for example 30 gives 1800000 ms, and each session
            // idle longer than that is deleted at most once per interval. A missing or non-numeric
            // setting throws inside this try, so it is logged and the sweep is skipped.
            String auditTime = client.settings().get("sessionaudit.time");
            long auditTimeInMillis = Long.parseLong(auditTime) * 60 * 1000;
            if ((System.currentTimeMillis() - lastSessionMapAuditTimeStamp) > auditTimeInMillis) {
                // cleanupStreamSession removes entries while forEach walks the map;
                // ConcurrentHashMap allows removal during its iteration.
                streamSessionMap.forEach((k, ssa) -> {
                    if (System.currentTimeMillis() - ssa.lastAccessTime > auditTimeInMillis) {
                        ssa.state = StreamSession.StreamState.TERMINATING;
                        cleanupStreamSession(client, ssa);
                    }
                });
                lastSessionMapAuditTimeStamp = System.currentTimeMillis();
            }
        } catch (Exception e) {
            logger.error("Exception thrown in checkAndCleanupSession audit for handging sessions", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Splits the body into lines and handles each on its own, so every JSON object must sit on one
     * line, as msearch bodies do. Header lines start with {"index". A line is read as a query only
     * when query_string appears in it after position 0; other lines are ignored. It returns null
     * on success, or an error consumer on the first failure.
     */
    public RestChannelConsumer preprocessRequest(RestRequest request, NodeClient client, Map<String, Object> sharedMap, Map<Integer,
                                                    CompoundQueryObject> compoundQueryObjectMap, QueryCtx qc, QueryParams qp, UIWinParams uiParams) {
        boolean scriptField=false;
        if (request != null && request.content() != null) {
            String requestReceived = request.content().utf8ToString().trim();
            if (requestReceived.length() == 0) return handleErrorResponse(client, "Search Request content lenght is 0", null, qc);
            logger.debug("[NFSearchPlugin] Original request received is: {}", requestReceived);
            CompoundQueryObject compoundQueryObject = null;
            String requests[] = requestReceived.split("\n");
            StringBuilder sb = new StringBuilder();
            int i =0;
            JSONParser parser = new JSONParser();
            for (String req : requests) {
                if (req.startsWith("{\"index\"")) {
                    sb.append(req + "\n");
                        
                } else if(req.indexOf("query_string") > 0) {
                    Object parsedObject = null;
                    try {
                        parsedObject = parser.parse(req);
                    } catch(ParseException e){
                        logger.error("[NFSearchPlugin] Invalid Json format...{} for req: {}", e.getMessage(), req);
                        return handleErrorResponse(client, "Invalid request JSON format", e, qc);
                    }
        
                    JSONObject jsonObject = (JSONObject) parsedObject;
                    // The contains checks are textual pre-filters; the extract methods then read
                    // the parsed keys.
                    if (req.contains("query_context")) extractQueryContext(qc, jsonObject);
                    if (req.contains("ui_display_win")) extractUIWinParams(uiParams,jsonObject);
                   // script_fields counts only when present and not the empty object {}; the flag
                   // changes how runTempIndex compiles the query.
                   if(jsonObject.get("script_fields") != null && (!(jsonObject.get("script_fields").toString()).equals("{}"))) scriptField=true;
                   parseQueryParams(qp,jsonObject);

                   RequestProcessorUtil requestProcessorUtil = new RequestProcessorUtil();
                   // The range values may still be null here when the body had no matching range
                   // filter.
                   requestProcessorUtil.saveTimeRangeParams(qp.from,qp.to,qp.format);
                        
                    logger.debug("[NFSearchPlugin] Query string to be parsed is: {}, params: {}", qp.queryString,qp);
                     // This lookup uses the request id set by extractQueryContext above, so that
                     // call must come first. A query whose session already exists is not compiled
                     // again, which keeps progress and cancel polls cheap.
                     if (streamSessionMap.get(qc.getRequestId()) == null) {
                    // The query.append.message setting, false by default, is passed to the runner.
                    NetForestRunner runner = new NetForestRunner(false, client.settings().getAsBoolean("query.append.message", false));
                    try {
                        compoundQueryObject = runner.runTempIndex(qp.queryString, client,scriptField);
                    } catch (Exception e) {
                        return handleErrorResponse(client, "Error in parsing query string into parts", e, qc);
                    }

                    if (compoundQueryObject == null) return handleErrorResponse(client, "CompoundQueryObject is null", null, qc);           
                    logger.debug("parsed CompoundQueryObject: {}", compoundQueryObject);
                    // The counter advances only for compiled lines, so the first compiled query is
                    // stored under key 0.
                    compoundQueryObjectMap.put(i++, compoundQueryObject);
                     }

			        sb.append(req + "\n");
                    
                }
            }
                          }else return handleErrorResponse(client, "Either Request or Request content is null", null, qc);

            return null;
    }

    private void parseQueryParams(QueryParams qp,JSONObject jsonObject) {
        if (jsonObject != null) {
                    if(jsonObject.get("query")!=null && (((JSONObject)(jsonObject.get("query"))).get("bool"))!=null)
                    {
                       qp.queryString = ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(0)).get("query_string")).get("query").toString();
                      if(((JSONArray)(((JSONObject)(((JSONObject)(jsonObject.get("query"))).get("bool"))).get("filter"))).size() > 2 ) {    
                       qp.from = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(2)).get("range")).get("@timestamp")).get("gte").toString();
                       qp.to = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(2)).get("range")).get("@timestamp")).get("lte").toString();
                       qp.format = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(2)).get("range")).get("@timestamp")).get("format").toString();
                      }

                      // True only for a filter array of exactly two elements, for example a
                      // query_string clause followed by a range clause.
                      if(((JSONArray)(((JSONObject)(((JSONObject)(jsonObject.get("query"))).get("bool"))).get("filter"))).size() > 1 && ((JSONArray)(((JSONObject)(((JSONObject)(jsonObject.get("query"))).get("bool"))).get("filter"))).size() < 3) {    
                        Object fromTempObj = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("gte");
                         if(fromTempObj == null)
                         {
                            
                            qp.from = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("gt").toString();
                         }
                         else{
                            qp.from = fromTempObj.toString();
                         }

                         Object toTempObj = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("lte");
                         if(toTempObj == null)
                         {
                             qp.to = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("lt").toString();
                         }
                         else{
                             qp.to = toTempObj.toString();
                         }

                         Object formatTempObj = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("format");

                         if (toTempObj==null)
                         {
                            qp.format = ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp")).get("format").toString();
                         }
                         else{
                            qp.format=formatTempObj.toString();
                         }
                      }
                    }
                    else
                    {
                        // Shape with no top-level bool: the query text is taken from the first
                        // must clause nested one query level deeper.
                        qp.queryString = ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) jsonObject.get("query")).get("query")).get("bool")).get("must")).get(0)).get("query_string")).get("query").toString();
                    }
                    }
}

    /**
     * Builds the processing chain over the first search request with ESINDEX input and registers
     * its session, linking chain and session both ways before the loop starts. The operation must
     * be EXECUTE or EXECUTESYNC, the only ones for which updateStreamingSession creates a session.
     */
    private void processIndividualRequests(NodeClient client, SearchRequest searchRequest, CompoundQueryObject compoundQueryObject, Map<String, Object> sharedMap,
                                            boolean isSummaryIndex  , boolean hasMaxDocs,QueryCtx qc,String maxDocs, QueryParams qp, UIWinParams uiParams) {
        List<QueryObjectPart> queryObjectParts = compoundQueryObject.getQueryObjectPartList();

        MultiSearchRequestChain multisearchRequestChain = new MultiSearchRequestChain(searchRequest, client, queryObjectParts, qc, QueryConstructProcessor.InputStreamType.ESINDEX, sharedMap, uiParams);
        StreamSession ss = updateStreamingSession(qc, null);
        ss.setMsrc(multisearchRequestChain);
        multisearchRequestChain.setQuery_ss(ss);
        multisearchRequestChain.setQuery_params(qp);
        ss.qc = qc;

        processRequestTillComplete(client, searchRequest, isSummaryIndex, hasMaxDocs, qc, ss, maxDocs);
    }

    /**
     * Runs the chain round by round until the session leaves PROCESSING or is marked PENDINGCANCEL
     * or TERMINATING. A round that is interrupted, fails or times out is logged, and counters are
     * still updated before the next loop check.
     */
    private void processRequestTillComplete(NodeClient client, SearchRequest searchRequest, boolean isSummaryIndex, boolean hasMaxDocs, QueryCtx qc, StreamSession ss, String maxDocs) {
        int longRunTimeout = client.settings().getAsInt("streamingsearch.longruntimeout", 15 * 60 * 1000);
        // Each round is waited on for a fixed 900000 ms, 15 minutes, whatever value the setting
        // read above holds.
        longRunTimeout = 15 * 60 * 1000;
        ss.state = StreamSession.StreamState.EXECUTING;
        ss.dd.curExeLoopNum =0;
        while (ss.qs == QueryCtx.QueryStatus.PROCESSING && ss.state != StreamSession.StreamState.PENDINGCANCEL && ss.state != StreamSession.StreamState.TERMINATING) {
            ss.dd.curExeLoopNum++;
            // Each round strips the pipe part from the search request again and turns source
            // fetching on before the chain is resubmitted.
            RequestProcessorUtil.stripPipeQueryPart(searchRequest);
            searchRequest.source().fetchSource(true);
                    
                    logger.info("Going to execute query processor loop: {}", ss.dd.curExeLoopNum);
                    
                    Future<?> future = queryExecutor.submit(ss.getMsrc());
                    logger.info("returned furture for execute query processor loop: {}", ss.dd.curExeLoopNum);
       
                    
            try{


                future.get(longRunTimeout, TimeUnit.MILLISECONDS);
                logger.info("returned after furture get for execute query processor loop: {}", ss.dd.curExeLoopNum);

                        } catch (InterruptedException e) {
                            logger.error("Threadpool thread executing requestid "+ss.requestId + " interrupted", e);
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            logger.error("Threadpool thread executing requestid "+ss.requestId + " hit execution exception", e);
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            logger.error("Threadpool thread executing requestid "+ss.requestId + " timedout", e);
                            e.printStackTrace();
                        }

                        // Advancing counters here is what can set COMPLETED and end the loop.
                        updateStreamingSession(qc, ss);
                        
        }
        
        // A run stopped by cancel or by the idle check is marked CANCEL and handed to
        // checkAndCleanupSession. For EXECUTE, PENDINGCANCEL leads to deletion; for EXECUTESYNC,
        // deletion always follows.
        if (ss.state == StreamSession.StreamState.PENDINGCANCEL) {
            ss.qs = QueryCtx.QueryStatus.CANCEL;
            checkAndCleanupSession(client, ss, qc.getQueryOP());
        }
    }

    /**
     * Deletes every tempindex* index older than residualindexcleanup.time minutes, judged by its
     * index.creation_date in epoch milliseconds. For example, 60 gives 3600000 ms, so an index
     * created two hours ago is deleted.
     */
    private void cleanResidualIndices(NodeClient client) {
        if (cleanupOnStartup) {
            String cleanupTimeString = client.settings().get("residualindexcleanup.time");
            // The setting is parsed before the try, so a missing or non-numeric value fails the
            // request and leaves cleanupOnStartup true, and the next request tries again.
            long cleanupTimeInMillis = Long.parseLong(cleanupTimeString) * 60 * 1000;
        DeleteOldIndicesUtil dol = new DeleteOldIndicesUtil(baseUrl);
	    StringBuilder indRes = new StringBuilder (dol.getIndexInfo(client, "tempindex*").toString());
	    try{
            JSONParser parser = new JSONParser();
            JSONObject settingsByIndex  = (JSONObject) parser.parse(indRes.toString());
            Set<?> jsonKeyList = settingsByIndex.keySet();
            ArrayList<String> finalDeleteList = new ArrayList<>();
            for (Object indexName : jsonKeyList) {
                // Each index's settings are parsed again from their JSON text so the nested
                // settings.index object can be walked.
                JSONObject indexSettings  = (JSONObject) parser.parse(settingsByIndex.get(indexName).toString());
                String creationTime = ((JSONObject)((JSONObject)indexSettings.get("settings")).get("index")).get("creation_date").toString();
                if (System.currentTimeMillis() - Long.parseLong(creationTime) > cleanupTimeInMillis) {
                    finalDeleteList.add(indexName.toString());
                }
            }
            deleteIndices(client, finalDeleteList.toArray(new String[finalDeleteList.size()]));
        } catch(Exception e){
                    e.printStackTrace();
                }
            cleanupOnStartup = false;
        }
    }

    /**
     * Appends a params object built from the script's parameters, writing each list value as a
     * JSON array of quoted strings. For example, a single entry fields with values a and b gives ,
     * "params":{"fields":["a","b"]}. A value that is not an ArrayList is written as []. Nothing is
     * appended when there are no params.
     */
    private void setParamStr(Script script, StringBuilder paramStr) {
        if (script.getParams() != null && script.getParams().size() > 0) {
            paramStr.append(", \"params\":{\"");
            for (Map.Entry<String, Object> entry : script.getParams().entrySet()) {
                paramStr.append(entry.getKey());
                paramStr.append("\":");
                StringBuilder valueStr = new StringBuilder("[");
                if (entry.getValue() instanceof ArrayList<?>) {
                    ArrayList<String> values = (ArrayList<String>) entry.getValue();

                    for (int i = 0; i < values.size(); i++) {
                        if (i == (values.size()-1)) {
                            valueStr.append("\"" + values.get(i) + "\"");
                        } else {
                            valueStr.append("\"" + values.get(i) + "\",");
                        }
                    }
                }
                valueStr.append("]");
                paramStr.append(valueStr);
            }
            paramStr.append("}");
        }
    }

    /**
     * Rewrites each request whose query is a bool with at least one must clause, using an already
     * compiled QueryObject. It adds its scripted fields, collecting rex ones, adds a dedup
     * aggregation when one is set, and replaces the first must clause with the text before the
     * first pipe. A null queryObject leaves the request unchanged.
     */
    private void modifyRequestForNFExtension(MultiSearchRequest multiSearchRequest, QueryObject queryObject) {
        List<SearchRequest> requests = multiSearchRequest.requests();
        for (SearchRequest searchRequest : requests) {
            if (searchRequest.source().query() instanceof BoolQueryBuilder) {
                BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
                if ( qb.must() != null && qb.must().size() > 0) {
                    // "*" is used when the first must clause is not a query_string query.
                    String queryBuilderStr = "*";
                    if (qb.must().get(0) instanceof QueryStringQueryBuilder) {
                        logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                        QueryStringQueryBuilder qsqb = (QueryStringQueryBuilder) qb.must().get(0);
                        queryBuilderStr  = qsqb.queryString();
                    }

                    if (queryBuilderStr != null) {
                        logger.debug("[NFSearchPlugin] Query is: {}", queryBuilderStr);

                        List<ScriptedField> rexFieldList = new ArrayList<>();
                        new NetForestRunner();

                        if (queryObject != null) {
                            logger.debug("[NFSearchPlugin] Query from query object is: {}", queryObject.getQuery());
                            for (ScriptedField s: queryObject.getScriptedFieldList()) {
                                logger.debug("[NFSearchPlugin] Scripted Field from query object is: {}", s.getScript());
                                searchRequest.source().scriptField(s.getFieldName(), s.getScript(), s.isIgnoreFailure());
                                if (s.isRex()) rexFieldList.add(s);
                            }

                            DedupCondition dedupCondition = queryObject.getDedupCondition();
                            if (dedupCondition != null) {
                                setDedupAggInRequest(searchRequest, dedupCondition);
                            }

                            changeOriginalQuery(searchRequest, qb, queryBuilderStr, rexFieldList);
                        }
                        logger.debug("[NFSearchPlugin] Modified Query is: {}", searchRequest);
                    }
                }
            }
        }
    }

    /**
     * Same rewrite as the overload above, but it compiles the query text itself. A compile failure
     * is rethrown as ElasticsearchParseException so it surfaces as an Elasticsearch parse error.
     */
    @Deprecated
    private void modifyRequestForNFExtension(MultiSearchRequest multiSearchRequest) {
        List<SearchRequest> requests = multiSearchRequest.requests();
        for (SearchRequest searchRequest : requests) {
            if (searchRequest.source().query() instanceof BoolQueryBuilder) {
                BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
                if ( qb.must() != null && qb.must().size() > 0) {
                    String queryBuilderStr = "*";
                    if (qb.must().get(0) instanceof QueryStringQueryBuilder) {
                        logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                        QueryStringQueryBuilder qsqb = (QueryStringQueryBuilder) qb.must().get(0);
                        queryBuilderStr  = qsqb.queryString();
                    }

                    if (queryBuilderStr != null) {
                        logger.debug("[NFSearchPlugin] Query is: {}", queryBuilderStr);

                        NetForestRunner runner = new NetForestRunner();
                        QueryObject queryObject;
                        try {
                            queryObject = runner.run(queryBuilderStr);
                        } catch (NFSearchException e) {
                            logger.error("Message: {}", e.getMessage());
                            throw new ElasticsearchParseException(e.getMessage());
                        }

                        if (queryObject != null) {
                            logger.debug("[NFSearchPlugin] Query from query object is: {}", queryObject.getQuery());
                            for (ScriptedField s: queryObject.getScriptedFieldList()) {
                                logger.debug("[NFSearchPlugin] Scripted Field from query object is: {}", s.getScript());
                                searchRequest.source().scriptField(s.getFieldName(), s.getScript(), s.isIgnoreFailure());
                            }

                            DedupCondition dedupCondition = queryObject.getDedupCondition();
                            if (dedupCondition != null) {
                                setDedupAggInRequest(searchRequest, dedupCondition);
                            }

                            changeOriginalQuery(searchRequest, qb, queryBuilderStr, null);
                        }
                        logger.debug("[NFSearchPlugin] Modified Query is: {}", searchRequest);
                    }
                }
            }
        }
    }

    /**
     * Adds a terms aggregation named dedup on the first dedup field only, limited to 500 buckets,
     * each holding a top_hits named dedupdocs of dedupDocs documents. For example, dedup 3 by host
     * gives up to 500 host values with 3 documents each. An empty field list makes fields.get(0)
     * throw.
     */
    private void setDedupAggInRequest(SearchRequest searchRequest, DedupCondition dedupCondition) {
        int dedupDocs = dedupCondition.getDedupDocs();
        List<String> fields = dedupCondition.getFields();
        TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("dedupdocs");
        topHitsAggregationBuilder.size(dedupDocs);
        TermsAggregationBuilder termsAggregationBuilder = new TermsAggregationBuilder("dedup", ValueType.STRING);
        termsAggregationBuilder.field(fields.get(0));
        termsAggregationBuilder.size(500);
        termsAggregationBuilder.subAggregation(topHitsAggregationBuilder);
        // aggregations() is null until the first aggregation is added, so the first one goes
        // through aggregation() and later ones are appended to the existing builder.
        if (searchRequest.source().aggregations() == null) {
            searchRequest.source().aggregation(termsAggregationBuilder);
        } else {
            searchRequest.source().aggregations().addAggregator(termsAggregationBuilder);
        }
    }

    /**
     * Keeps only the text before the first pipe: "a | stats count" becomes "a ". The pipe is
     * escaped because split takes a regular expression. The first must clause is removed and a new
     * query_string clause carrying the old clause's options is appended, so it ends up last in the
     * must list.
     */
    private void changeOriginalQuery(SearchRequest searchRequest, BoolQueryBuilder qb, String queryBuilderStr, List<ScriptedField> scriptedFields) {
        String queryArr[] = queryBuilderStr.split("\\|");
        BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);
        List<QueryBuilder> queryBuilders = boolQueryBuilderExtended.getMust();
        QueryStringQueryBuilder qsqb=null;
        if (queryBuilders.size() > 0) {
            System.out.println(queryBuilders.get(0));
            qsqb = (QueryStringQueryBuilder) queryBuilders.get(0);
        }

        // removeMust returns the bool query without clause 0, and it is set on the request before
        // the new clause is added to it.
        BoolQueryBuilder bq = boolQueryBuilderExtended.removeMust(0);
        searchRequest.source().query(bq);
        QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilderExtended(queryArr[0]);

        if (qsqb != null) {
            setRequestParameters(queryStringQueryBuilder, qsqb);
        }

        ((BoolQueryBuilder) searchRequest.source().query()).must(queryStringQueryBuilder);
    }

    /**
     * Copies every listed option from the old query_string builder, so the replacement differs
     * from it only in its query text.
     */
    private void setRequestParameters(QueryStringQueryBuilder queryStringQueryBuilder, QueryStringQueryBuilder queryStringQueryBuilderOld) {
        queryStringQueryBuilder.analyzeWildcard(queryStringQueryBuilderOld.analyzeWildcard());
        queryStringQueryBuilder.allowLeadingWildcard(queryStringQueryBuilderOld.allowLeadingWildcard());
        queryStringQueryBuilder.defaultField(queryStringQueryBuilderOld.defaultField());
        queryStringQueryBuilder.defaultOperator(queryStringQueryBuilderOld.defaultOperator());
        queryStringQueryBuilder.enablePositionIncrements(queryStringQueryBuilderOld.enablePositionIncrements());
        queryStringQueryBuilder.escape(queryStringQueryBuilderOld.escape());
        queryStringQueryBuilder.fields(queryStringQueryBuilderOld.fields());
        queryStringQueryBuilder.fuzziness(queryStringQueryBuilderOld.fuzziness());
        queryStringQueryBuilder.fuzzyMaxExpansions(queryStringQueryBuilderOld.fuzzyMaxExpansions());
        queryStringQueryBuilder.fuzzyPrefixLength(queryStringQueryBuilderOld.fuzzyPrefixLength());
        queryStringQueryBuilder.fuzzyRewrite(queryStringQueryBuilderOld.fuzzyRewrite());
        queryStringQueryBuilder.lenient(queryStringQueryBuilderOld.lenient());
        queryStringQueryBuilder.maxDeterminizedStates(queryStringQueryBuilderOld.maxDeterminizedStates());
        queryStringQueryBuilder.minimumShouldMatch(queryStringQueryBuilderOld.minimumShouldMatch());
        queryStringQueryBuilder.phraseSlop(queryStringQueryBuilderOld.phraseSlop());
        queryStringQueryBuilder.rewrite(queryStringQueryBuilderOld.rewrite());
        queryStringQueryBuilder.quoteFieldSuffix(queryStringQueryBuilderOld.quoteFieldSuffix());
        queryStringQueryBuilder.tieBreaker(queryStringQueryBuilderOld.tieBreaker());
        queryStringQueryBuilder.timeZone(queryStringQueryBuilderOld.timeZone());
        queryStringQueryBuilder.boost(queryStringQueryBuilderOld.boost());
    }

    /**
     * Reads request_id, query_start_time and query_win_size from query_context; each is required,
     * and a missing one throws out of preprocessRequest. An absent or unknown query_op falls back
     * to EXECUTE, and an absent or unknown log_level falls back to ERROR.
     */
    public void extractQueryContext(QueryCtx qc, JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.get("query_context") != null) {
            qc.setRequestId(((JSONObject)jsonObject.get("query_context")).get("request_id").toString());
            qc.setQueryStartTime(Long.parseLong(((JSONObject)jsonObject.get("query_context")).get("query_start_time").toString()));
            qc.setQueryWinSize(Integer.parseInt(((JSONObject)jsonObject.get("query_context")).get("query_win_size").toString()));
            try {
                QueryCtx.QueryOP op = QueryCtx.QueryOP.valueOfLabel(((JSONObject)jsonObject.get("query_context")).get("query_op").toString());
                qc.setQueryOP(op);
            } catch (Exception e) {
                qc.setQueryOP(QueryCtx.QueryOP.EXECUTE);
            }

            try {
                Level lvl = Level.valueOf(((JSONObject)jsonObject.get("query_context")).get("log_level").toString());
                qc.setLvl(lvl);
            } catch (Exception e) {
                qc.setLvl(Level.ERROR);
            }
        }
    }

    /**
     * sendDoc, page_num and page_size are all expected. On any failure a warning is logged and the
     * fields set before the failure keep their new values, for example a new sendDoc with the
     * default paging. Boolean.valueOf treats anything other than true, in any case, as false.
     */
    public void extractUIWinParams(UIWinParams uiParams, JSONObject jsonObject) {
        try {
            if (jsonObject.get("ui_display_win") != null) {
                uiParams.sendDoc = Boolean.valueOf(((JSONObject)jsonObject.get("ui_display_win")).get("sendDoc").toString());
                uiParams.page_num = Integer.parseInt(((JSONObject)jsonObject.get("ui_display_win")).get("page_num").toString());
                uiParams.page_size = Integer.parseInt(((JSONObject)jsonObject.get("ui_display_win")).get("page_size").toString());
            }
        } catch(Exception e) {
            logger.warning("Could not extract UIWin params from request json object", e);
        }
    }

    public String getName() {
        return "NFSearchRestAction";
    }

    /**
     * Walks the chain from its head through getRequestChainNext. For each processor whose output
     * stream is an NFTempIndexOutputStream, it collects that stream's ingestion index, when set,
     * and all its stream indices. All are deleted in one request before the session is removed
     * from the map. If the delete throws, the session stays registered.
     */
    private void cleanupStreamSession(NodeClient client, StreamSession ss) {
        QueryConstructProcessor qcp = ss.getMsrc().getHead();
        ArrayList<String> allIndices = new ArrayList<>();
        while (qcp != null) {
            if (qcp.getChainOutputStream() instanceof NFTempIndexOutputStream) {
                if (qcp.getChainOutputStream().getTDPIngestionIndex()!=null)
                {
                    allIndices.add(qcp.getChainOutputStream().getTDPIngestionIndex());
                }
                String indices[] = qcp.getChainOutputStream().getStreamAllIndices();

                for (String index : indices) {
                    allIndices.add(index);
                }
            }

            qcp = (QueryConstructProcessor) qcp.getRequestChainNext();
        }

        deleteIndices(client, allIndices.toArray(new String[0]));
        streamSessionMap.remove(ss.requestId);
    }

    /**
     * An empty array is skipped. Otherwise it blocks until the delete finishes, with a 30 second
     * acknowledgement timeout, then pauses the calling thread for half a second.
     */
    public void deleteIndices(NodeClient client, String[] indices) {
        if (indices.length > 0) {
            DeleteIndexRequest delRequest = new DeleteIndexRequest(indices);
            delRequest.timeout(TimeValue.timeValueSeconds(30));
            client.admin().indices().delete(delRequest).actionGet();
            try {
                Thread.sleep(500);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the response from the status and content alone.
     */
    public BytesRestResponse NFBytesRestResponse(RestStatus status, String content, String requestId) {
        return new BytesRestResponse(status, content);
    }
}
