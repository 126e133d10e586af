/*
 * Pulls metric data from a remote fetch service and exposes it as a searchable index for the rest
 * of the chain. On the first execute call it keeps the client and request, creates the index, and
 * posts a request built from the construct and the original time range. It keeps any failure in
 * sharedMap as the query's exception, bulk-indexes each returned data entry as one document, and
 * registers the index for ingestion. Later searches are pointed at that index and paged with
 * search_after taken from the previous response. execute returns 1 while the previous page had
 * hits, and otherwise marks the query COMPLETED and returns 0.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.FetchCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.NFSearchRestAction;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.search.SearchHit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FetchRequestProcessor extends QueryConstructProcessor
{

    private FetchCondition queryObject;
    private static final String ndFetchUrl = "nd.fetch.url";
    private static final String nvFetchUrl = "nv.fetch.url";
    private static final String ndMetricHost = "ND";
    private static final String ndMetricHostFull = "NETDIAGNOSTIC";
    private static final String nvMetricHost = "NV";
    private static final String nvMetricHostFull = "NETVISON";
    private List<Map<String,Object>> docsList = new ArrayList<Map<String,Object>>();
    private boolean isPreAppend = false;
    /**
     * Holds the raw body set by getFetchResponce, which indexFetchData then parses; it stays null
     * when the request is never sent or fails.
     */
    private String response = null;
    private String url; // used to add URL to data
    private NodeClient nodeClient;
    private SearchRequest originalRequest;
    private int countForHit = 0;
    private NFSearchRestAction.QueryParams query_params;
    private IndexUtil indexUtil = new IndexUtil();
    private String uniqueId;
    /**
     * Holds at most one entry, the error under "FETCH_ERROR" + uniqueId, which execute reads right
     * after the fetch.
     */
    private Map<String, Object> sharedMap = new HashMap<String, Object>();
    Date date = new Date();
    /**
     * Ensures the fetch and indexing happen only on the first execute call; every call still runs
     * the base search.
     */
    boolean initOnce = true;

    public FetchRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx,
            RequestChainBase prev)
    {
        // The key suffix is the construction time in milliseconds, so each instance reads only its
        // own error entry.
        uniqueId = "directResponse_" + date.getTime();
        queryObject = (FetchCondition) queryObjectPart.getQueryObject();
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    @Override
    public int execute(SearchRequest request, NodeClient client)
    {
        // nodeClient and originalRequest must be set before getFetchResponce, which reads node
        // settings and the request's query.
        if (initOnce)
        {
            initOnce = false;
            originalRequest = request;
            nodeClient = client;
            BulkProcessor bulkProcessor = IndexUtil.getBulkProcessor(client);
            IndexUtil.createIndexOnSameNode(client, getIndexPrefixName());
            getFetchResponce();
            if (sharedMap.get("FETCH_ERROR" + uniqueId) != null) // the error kept by getFetchResponce is the answer
                getMsrc().setNFException(new NFSearchException(((Exception) sharedMap.get("FETCH_ERROR" + uniqueId)).getMessage()));
            // Indexing still runs after a kept error; when no body came back, response is null and
            // nothing is added.
            indexFetchData(bulkProcessor, getIndexPrefixName());
            getChainOutputStream().addIndexForTDPIngestion(getIndexPrefixName());
        }
        super.execute(request, client);
        // A page that yielded hits means more may follow, so 1 is returned; an empty page ends the
        // query and sets status on both qc and qs.
        if (getChainInputStream().getProcessedHits() > 0)
        {
            return 1;
        }
        getMsrc().getQuery_ss().qc.setQs(QueryCtx.QueryStatus.COMPLETED);
        getMsrc().getQuery_ss().qs = QueryCtx.QueryStatus.COMPLETED;
        return 0;
    }

    public void getFetchResponce()
    {
        JSONObject timeObject = null;
        JSONObject obj = null;
        try
        {
            logger.debug("FETCH Requestprocessor execute");
            // The metric host is matched case-insensitively. "ND" or "NETDIAGNOSTIC" reads
            // nd.fetch.url, and "NV" or "NETVISON" reads nv.fetch.url.
            if (queryObject.getMH().equalsIgnoreCase(ndMetricHost) || queryObject.getMH().equalsIgnoreCase(ndMetricHostFull))
            {
                queryObject.setURL(nodeClient.settings().get(ndFetchUrl));
            }
            else if (queryObject.getMH().equalsIgnoreCase(nvMetricHost) || queryObject.getMH().equalsIgnoreCase(nvMetricHostFull))
            {
                queryObject.setURL(nodeClient.settings().get(nvFetchUrl)); //get it from settings
            }
            else
            {
                // An unknown host keeps an error and returns early, so no request is sent and
                // response stays null.
                logger.error("[FetchRequestProcessor] Invalid Metric Host MH["+ queryObject.getMH() +"]");
                String invalidMHErrorMsg = "Invalid Metric Host MH["+ queryObject.getMH() +"]";
                ElasticsearchException ex = new ElasticsearchException(invalidMHErrorMsg,invalidMHErrorMsg);
                sharedMap.put("FETCH_ERROR"+uniqueId, ex); // keep the error to report it later
                return; //return from here case of wrong Metric host
            }
            // The first two entries are the start and end of the original range, sent as date-time
            // strings.
            ArrayList<String> timeParams = RequestProcessorUtil.getOriginalTimeRangeParams();
            Object from = timeParams.get(0);
            Object to = timeParams.get(1);
            JSONObject timeObj = new JSONObject();
            timeObj.put("startTime", TimeUtil.convertEpochToDateTime(from));
            timeObj.put("endTime", TimeUtil.convertEpochToDateTime(to));
                obj = (JSONObject) queryObject.getRequestJSON();
                // the configured url carries the test run as its single query parameter
                String fetchUrlWithTestRun[] = queryObject.getURL().split("\\?");
                String url = fetchUrlWithTestRun[0];
                // Example: a configured url "base?key=value" is posted to "base" with
                // "key":"value" added to the request JSON. A url without '?' throws here, and the
                // catch below keeps that exception as the error.
                String testRunValue[] = fetchUrlWithTestRun[1].split("=");
                obj.put(testRunValue[0], testRunValue[1]);                
                // The request JSON must already hold a "query" object, and timeRange is nested
                // inside it.
                JSONObject queryObj = (JSONObject) obj.get("query");
                queryObj.put("timeRange", timeObj);
                // The body is the request JSON with the test-run pair and time range added.
                response = FetchHttpConnections.sendPostRequest(url,obj.toString(), 2000, 2000, 2000, null);

            // a non-null 'errorMsg' in the response means the fetch failed
            if(response!=null && response.contains("errorMsg") && !response.contains("\"errorMsg\":null"))
            {    
                // A response with "errorMsg":null contains the key but is not treated as a
                // failure.
                String errorMessage = getErrorMessageFromFetchResponse(response);
                ElasticsearchException ex = new ElasticsearchException(errorMessage, errorMessage);
                sharedMap.put("FETCH_ERROR"+uniqueId, ex);
                logger.error("[FetchRequestProcessor] unable fetch Data for provided timePeriod from request["+errorMessage+"]");
            } 
        }
        catch (Exception e)
        {
            // Any exception from building or sending, including a cast or missing setting, ends up
            // as the kept error.
            logger.error("[FetchRequestProcessor] unable fetch Time from request["+e.getMessage()+"]");
            sharedMap.put("FETCH_ERROR"+uniqueId, e); // a request that could not be built or sent is an error too
        }

        RangeQueryBuilder range = null;
        if (originalRequest.source().query() instanceof BoolQueryBuilder)
        {
            BoolQueryBuilder qb = (BoolQueryBuilder) originalRequest.source().query();
            List<QueryBuilder> listBuilder = qb.filter();
            for (int i = 0; i < listBuilder.size(); i++)
            {
                if (listBuilder.get(i).getName().toString().equals("range"))
                {
                    range = (RangeQueryBuilder) listBuilder.get(i);
                }
            }

        }
    }

    /* Get message from json response from fetch api.*/
    private String getErrorMessageFromFetchResponse(String res)
    {
        // The start skips past errorMsg":" and the end drops the last character. For
        // {"errorMsg":"Bad time","code":1}, the start lands on 'B', giving Bad time","code":1. The
        // text up to the first ", is then "Bad time".
        String responseInitialPart = res.substring(res.indexOf("errorMsg\":")+"\"errorMsg\":\"".length() - 1,res.length() - 1);
        String requiredMessage = "";
        if(responseInitialPart.indexOf("\",") != -1)
        {
            //case of proper message in errorMsg
            requiredMessage = responseInitialPart.substring(0,responseInitialPart.indexOf("\","));
        }
        else
        {
            // Without a ", after the value, the text up to the first } is kept and quotes are
            // stripped. For {"data":{"errorMsg":"boom"}}, boom"} becomes boom" and then boom.
            requiredMessage = responseInitialPart.substring(0,responseInitialPart.indexOf("}"));
            requiredMessage = requiredMessage.replace("\"", "");//Case of actual exception msg[e.msg()]
        }
        return requiredMessage;
    }

    private static final NFLogger logger = NFLogManager.getLogger(FetchRequestProcessor.class);

    public boolean isPreAppend()
    {
        return isPreAppend;
    }

    public FetchCondition getFetchCondition()
    {
        return queryObject;
    }

    @Override
    public void modifySearchRequestPerConstructAggregation(SearchRequest searchRequest,
            boolean removeAggregation, boolean removeScriptedFields,
            boolean removeSearchAfter)
    {
        // search_after is always cleared in the base call, whatever the caller passed, and is then
        // set below from the last hit.
        super.modifySearchRequestPerConstructAggregation(searchRequest,
                removeAggregation, removeScriptedFields, true);

        MultiSearchResponse msr = getChainInputStream().getMsresponse();
        if (msr != null)
        {
            Object sortvalues[] = null;

            // Only the first response of the previous multi-search is read. An empty hit array
            // leaves sortvalues null, so no search_after is set.
            SearchResponse sr = msr.getResponses()[0].getResponse();

            int lasthitindex = sr.getHits().getHits().length - 1;
            if (lasthitindex >= 0)
            {
                SearchHit sh = sr.getHits().getHits()[lasthitindex];
                sortvalues = sh.getSortValues();
            }
            if (sortvalues != null)
            {
                searchRequest.source().searchAfter(sortvalues);
                // no profile will be set if we use search after, storing sort values for later
                // use
                getMsrc().setSortvalues(sortvalues);
            }
            // A registered Size capability with Modify_Join_Size removes the search_after just
            // set.
            if (registeredCapAttrMap.get("Size") != null)
            {
                if (registeredCapAttrMap.get("Size").get("Modify_Join_Size") != null)
                {
                    SearchSourceUtil.removeSearchAfter(searchRequest.source());
                }
            }
        }
    }

    @Override
    public void modifyRequestIndices(SearchRequest searchRequest)
    {
        // Searches go only to the index that indexFetchData filled, and it is also recorded as the
        // original index.
        getMsrc().setOrigIndices(new String[] { getIndexPrefixName() });
        searchRequest.indices(getIndexPrefixName());
    }

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client)
    {
    }

    @Override
    public void preProcessAllHits()
    {
    }

    @Override
    public void postProcessAllHits()
    {
    }

    private void addToDoubleFieldList(Set<String> doubleFields, String fieldName,
            JSONObject metricObj)
    {
        boolean isFloat = false;
        boolean isInt = false;
        String val = (metricObj.get("value").toString());
        isFloat = indexUtil.isFloatType(val);
        isInt = indexUtil.isIntType(val);

        // The field is recorded only when isFloatType accepts the value text and isIntType rejects
        // it.
        if (isFloat && !isInt)
        {
            doubleFields.add(fieldName);
        }
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type,
            Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap)
    {
        // Hits pass through unchanged, because the fetched data is already in the index being
        // searched.
        return hit;

    }

    @SuppressWarnings("unchecked")
    private void indexFetchData(BulkProcessor bulkProcessor,String indexName)
    {
        boolean isResponse = false;
        int flag = 0;
        Set<String> doubleFields = new HashSet<String>();
        url = nodeClient.settings().get("flow.path.url"); //flow path url from settings
        Random random = new Random();
        // No request, a failed request or an empty body skips parsing and the final flush.
        if ( (response != null) && !("".equals(response)) )
        {
            try
            {
                JSONParser parser = new JSONParser(); // JSONParser
                JSONObject parsedObject = null; // JSONParser output
                try
                {
                    // A parse failure leaves parsedObject null, so the next line throws and the
                    // outer catch ends indexing.
                    parsedObject = (JSONObject) parser.parse(response);
                }
                catch (ParseException e)
                {
                    logger.error("[FetchResponseListener] Invalid Json format response...{}" + e.getMessage());
                }
                TimeUtil.convertDateToEpoch(parsedObject.get("startTime").toString());
                TimeUtil.convertDateToEpoch(parsedObject.get("endTime").toString());

                JSONArray dataArray = (JSONArray) parsedObject.get("data");
                // each data entry gets its own logsequence, counting up from a random start
                int randomLogsequenceNumber = (int) (random.nextDouble() * 1000000);
                for (int i = 0; i < dataArray.size(); i++)
                {
                    Map<String, Object> docMap = new HashMap<String, Object>();
                    // The counter is shared across entries, so a random start of 4321 gives 4321,
                    // 4322 and so on.
                    docMap.put("logsequence", randomLogsequenceNumber++);
                    JSONObject dataEntry = (JSONObject) dataArray.get(i);
                    JSONObject fromObj = (JSONObject) dataEntry.get("from"); // depicts server,tier,Instance
                    String tierServer = (String) fromObj.get("Tier>Server");
                    // "Tier>Server" must hold a '>'. For example, "T1>S1" gives Tier "T1" and
                    // Server "S1".
                    String value[] = tierServer.split(">");
                    String tier = value[0];
                    String server = value[1];
                    JSONArray metricArray = (JSONArray) dataEntry.get("metrics");// all metrics data we
                                                                            // get from these
                                                                            // metrics array
                    docMap.put("bucketTime", TimeUtil.convertEpochToDateTime(dataEntry.get("timestamp"),"yyyy-MM-dd'T'HH:mm:'00.000Z'"));
                    docMap.put("@timestamp", dataEntry.get("tsString"));
                    docMap.put("Server", server);
                    docMap.put("Tier", tier);
                    StringBuffer link = new StringBuffer(url);
                    if (fromObj.get("Server") != null)
                    {
                        link.append("&serverName=" + fromObj.get("Server"));
                    }
                    if (fromObj.get("Tier") != null)
                    {
                        link.append("&tierName=" + fromObj.get("Tier"));
                    }
                    if (fromObj.get("Instance") != null)
                    {
                        link.append("&appName=" + fromObj.get("Instance"));
                    }
                    int countGraphAlias = 0;
                    for (int j = 0; j < metricArray.size(); j++)
                    {
                        JSONObject metricObj = (JSONObject) metricArray.get(j);
                        String tag = (String) metricObj.get("tag");
                        if (tag == null) // without a tag the metric is keyed by group^graph
                        {
                            String group = metricObj.get("group").toString();
                            String graph = metricObj.get("graph").toString();
                            // Spaces become underscores, so group "CPU Stats" and graph "Usage"
                            // give the key "CPU_Stats^Usage".
                            group = group.replace(" ", "_");
                            graph = graph.replace(" ", "_");
                            if (!metricObj.get("value").toString().equals("-1.0") // if value is not
                                                                                  // only -1, add to
                                                                                  // Map
                                    && !metricObj.get("value").toString().equals("-1"))
                            {
                                addToDoubleFieldList(doubleFields, group + "^" + graph, metricObj);
                                docMap.put(group + "^" + graph, metricObj.get("value"));
                            }
                            else
                            {
                                // The key is kept with a null value, so the document still lists
                                // the metric.
                                docMap.put(group + "^" + graph, null);
                            }
                        }
                        else
                        {
                            if (!metricObj.get("value").toString().equals("-1.0") // if value is not
                                                                                  // only -1, add to
                                                                                  // Map
                                    && !metricObj.get("value").toString().equals("-1"))
                            {
                                addToDoubleFieldList(doubleFields, tag, metricObj);
                                // The counter restarts for each entry. Once a tag repeats, every
                                // later tagged metric gets a suffix: Latency, Latency and Errors
                                // are stored as "Latency", "Latency_1" and "Errors_2".
                                if (countGraphAlias > 0)
                                {
                                    docMap.put(tag + "_"
                                            + ++countGraphAlias, metricObj.get("value"));
                                }
                                else if (docMap.containsKey(tag))
                                {
                                    docMap.put(tag + "_"
                                            + ++countGraphAlias, metricObj.get("value"));
                                }
                                else
                                {
                                    docMap.put(tag, metricObj.get("value"));
                                }

                            }
                            else
                            {
                                // Here the key is built without replacing spaces and is not the
                                // tag.
                                docMap.put(metricObj.get("group") + "^" + metricObj.get("graph"),
                                        null);
                            }
                        } // else of tag if not null
                    } // metric for loop

                    // docMap always holds at least logsequence, so any parsed entry enables the
                    // final flush.
                    if (!docMap.isEmpty())
                    {
                        if (flag != 1)
                        {
                            isResponse = true;
                            flag = 1;
                        }
                    }
                    // Each entry is queued under type _doc as soon as it is built; an exception in
                    // a later entry leaves earlier ones queued.
                    IndexUtil.addSourceInBulkProcessor(bulkProcessor, docMap, indexName, "_doc");
                }
            }
            catch (Exception e)
            {
                logger.error("[FetchResponseListener error in parsing response:" + e.getMessage());
            }
        }

        if (isResponse)
        {
            // The flush runs only when at least one entry was queued.
            IndexUtil.insertUsingBulkProcessor(bulkProcessor, nodeClient, indexName);
        }
    }

}
