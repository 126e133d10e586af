package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.search.SearchHit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Pipeline step that pulls log data from Loki over HTTP once, bulk-indexes it into this step's own
 * index, then lets the normal search chain read from that index.
 */
public class LokiSearchRequestProcessor extends QueryConstructProcessor {
	/**
	 * The logger is registered under SearchRequestProcessor, so its output appears under that
	 * class name.
	 */
	private static final NFLogger logger = NFLogManager.getLogger(SearchRequestProcessor.class);

	private boolean initOnce = true;
	private NodeClient nodeClient;
	private String lokiQuery = "";

	public LokiSearchRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, QueryConstructProcessor prev) {
		lokiQuery = queryObjectPart.getQueryObject().toString();

		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);

		super.init(queryObjectPart, ctx, prev);
	}

	@Override
	public int execute(SearchRequest request, NodeClient client) {
		// The Loki fetch and indexing run only on the first execute call; later calls just page
		// through the already indexed data.
		if (initOnce) {
			initOnce = false;
			// fetch response from Loki and index it once
			nodeClient = client;
			Random random = new Random();
			// Starting logsequence value in [0, 999999], used for results that carry no
			// logsequence label and incremented once per value row.
			int randomLogsequenceNumber = (int) (random.nextDouble() * 1000000);
			String response = getLokiResponse();
			if (response != null) {
				checkResultTypeAndIndexedData(response, randomLogsequenceNumber);
			}

		}

		super.execute(request, client);

		// Returns 0 when the chain read no hits, which ends the loop, and 1 when more pages may
		// follow; a join/append sub-search (it has a predecessor) that read nothing does not end it.
		if (getChainInputStream().getProcessedHits() <= 0 && getRequestChainPrev() == null) {
			return 0;
		}

		return 1;
	}

	/**
	 * Creates the target index and registers it for ingestion before parsing, so the index exists
	 * even when Loki returns no results.
	 */
	private void checkResultTypeAndIndexedData(String response, int randomLogsequenceNumber) {
		BulkProcessor bulkProcessor = IndexUtil.getBulkProcessor(nodeClient);
		IndexUtil.createIndexOnSameNode(nodeClient, getIndexPrefixName());
		getChainOutputStream().addIndexForTDPIngestion(getIndexPrefixName());
		JSONParser parser = new JSONParser();
		JSONObject parsedObject = null;
		try {
			// On a parse failure parsedObject stays null and the next line throws a
			// NullPointerException.
			parsedObject = (JSONObject) parser.parse(response);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		JSONArray resultArray = (JSONArray) ((JSONObject) parsedObject.get("data")).get("result");

		if (!resultArray.isEmpty()) { // parsing response only if result array is not empty

			JSONObject obj = (JSONObject) resultArray.get(0);
			// Only the first result is checked: entries with "stream" are log streams, anything
			// else is treated as a metric matrix keyed by "metric".
			if (obj.containsKey("stream")) {
				getStreamResponse(resultArray, bulkProcessor, getIndexPrefixName(), randomLogsequenceNumber);
			} else {
				getMatrixResponse(resultArray, bulkProcessor, getIndexPrefixName(), randomLogsequenceNumber);
			}
		}
	}

	/**
	 * Pages through the indexed Loki data by setting search_after from the last hit of the
	 * previous response.
	 */
	@Override
	protected void modifySearchRequestPerConstructAggregation(SearchRequest searchRequest, boolean removeAggregation,
			boolean removeScriptedFields, boolean removeSearchAfter) {
		MultiSearchResponse msr = getChainInputStream().getMsresponse();

		if (msr != null) { // if search response not null
			if (!getMsrc().getScriptFields().isEmpty()) // if scripted fields not empty
			{
				searchRequest.source().scriptFields()
						.addAll(getMsrc().getScriptFields()); /* modify search source and add scripted fields in it */
				removeScriptedFields = false;
			}
			Object[] sortvalues = null;
			// Only the first response of the multi-search is used for paging.
			SearchResponse sr = msr.getResponses()[0].getResponse(); /* fetch search hit response */
			int lasthitindex = sr.getHits().getHits().length - 1;
			if (lasthitindex >= 0) { // if receiving atleast one hit
				SearchHit sh = sr.getHits().getHits()[lasthitindex];
				sortvalues = sh.getSortValues(); /* fetch sort values of latest hit in result */
			}
			// After a join step the stored sort values are reused instead of those of the current
			// response.
			if (getRequestChainPrev() instanceof JoinPreRequestProcessor) {
				searchRequest.source().searchAfter(getMsrc().getSortvalues()); /*
																				 * use stored sort values of latest
																				 * search hit
																				 */
			} else if (sortvalues != null) { // if latest hit has sort values
				searchRequest.source().searchAfter(sortvalues); /* set sort value of latest hit in current hit */
				getMsrc().setSortvalues(sortvalues);
			}
		}
		// Scripted fields and search_after are always kept here, whatever flags the caller passed.
		super.modifySearchRequestPerConstructAggregation(searchRequest, removeAggregation, false, false);
	}

	@Override
	public void modifyRequestIndices(SearchRequest searchRequest) {
		// The request points only at this step's own index, and so do the stored original indices
		// when this step heads the chain (a join/append sub-search keeps the main search's).
		if (getRequestChainPrev() == null)
			getMsrc().setOrigIndices(new String[] { getIndexPrefixName() });
		searchRequest.indices(new String[] { getIndexPrefixName() });
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
		// Ingest The Data for Further Processing
		super.QCPIngestDataFromPipeline(request, client);

	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public void postProcessAllHits() {

	}

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap) {

		return hit;
	}

	/**
	 * Each stream's labels are copied into every document built from its values. A "logsequence"
	 * label is parsed as an int and must be numeric.
	 */
	private void getStreamResponse(JSONArray resultArray, BulkProcessor bulkProcessor, String indexPrefixName,
			int randomLogsequenceNumber) {

		for (int i = 0; i < resultArray.size(); i++) {
			Map<String, Object> labels = new HashMap<>();
			JSONObject result = (JSONObject) resultArray.get(i); // get current set of result stream and values
			JSONObject stream = (JSONObject) result.get("stream");
			Set streamKeyList = stream.keySet(); // get fields of stream object
			for (Object name : streamKeyList) {
				if (((String) name).equals("logsequence")) {
					labels.put((String) name, Integer.parseInt(stream.get(name).toString()));
				} else {
					labels.put((String) name, stream.get(name));
				}
			}

			JSONArray value = (JSONArray) result.get("values"); // get value of values json object

			for (int j = 0; j < value.size(); j++) {

				Map<String, Object> sourceMap = new HashMap<>();
				sourceMap.putAll(labels);
				// Streams without a logsequence label get consecutive numbers starting from the
				// random base, continuing across all streams.
				if (!sourceMap.containsKey("logsequence"))
					sourceMap.put("logsequence", randomLogsequenceNumber++);

				JSONArray timeValuePair = (JSONArray) value.get(j); // get the pair of timestamp and value

				sourceMap.put("message", timeValuePair.get(1));
				// A "timestamp" label takes precedence and is renamed to @timestamp. Otherwise the
				// first element of the pair, in nanoseconds, is divided by 1,000,000 to give
				// milliseconds, e.g. 1700000000123456789 becomes 1700000000123.
				if (sourceMap.containsKey("timestamp")) {
					sourceMap.put("@timestamp",
							TimeUtil.convertDate(sourceMap.get("timestamp").toString()));
					sourceMap.remove("timestamp");
				} else {
					long nanoSecondTime = Long.parseLong(timeValuePair.get(0).toString());
					sourceMap.put("@timestamp", TimeUtil.convertEpochToDateTime(nanoSecondTime / 1000000));
				}
				IndexUtil.addSourceInBulkProcessor(bulkProcessor, sourceMap, indexPrefixName, "_doc");
			}

		}

		// Documents are only flushed to the index after all streams have been added.
		if (bulkProcessor != null) {
			IndexUtil.insertUsingBulkProcessor(bulkProcessor, nodeClient, indexPrefixName);
		}
	}

	/**
	 * Builds documents from metric results in the same shape as stream results.
	 */
	private void getMatrixResponse(JSONArray resultArray, BulkProcessor bulkProcessor, String indexPrefixName,
			int randomLogsequenceNumber) {
		for (int i = 0; i < resultArray.size(); i++) {
			Map<String, Object> labels = new HashMap<>();
			JSONObject result = (JSONObject) resultArray.get(i); // get current set of result metric and values
			JSONObject stream = (JSONObject) result.get("metric");
			Set<?> streamKeyList = stream.keySet(); // get fields of metric object
			for (Object name : streamKeyList) {
				if (((String) name).equals("logsequence")) {
					labels.put((String) name, Integer.parseInt(stream.get(name).toString()));
				} else {
					labels.put((String) name, stream.get(name));
				}
			}

			JSONArray value = (JSONArray) result.get("values"); // get value of values json object

			for (int j = 0; j < value.size(); j++) // iterate through json array to get timestamp and values
			{
				Map<String, Object> sourceMap = new HashMap<>();

				sourceMap.putAll(labels);

				JSONArray timeValuePair = (JSONArray) value.get(j); // get the pair of timestamp and value

				sourceMap.put("message", timeValuePair.get(1)); // second value of the pair represents the value
				if (sourceMap.containsKey("timestamp")) {
					sourceMap.put("@timestamp", sourceMap.get("timestamp"));
					sourceMap.remove("timestamp");
				}
				// The first element of the pair is the sample time in seconds, e.g. 1700000000.5.
				long sampleTime = Math.round(Double.parseDouble(timeValuePair.get(0).toString()) * 1000);
				if (!sourceMap.containsKey("logsequence")) {
					sourceMap.put("logsequence", randomLogsequenceNumber++);
					sourceMap.putIfAbsent("@timestamp", TimeUtil.convertEpochToDateTime(sampleTime));
				} else {
					// When a logsequence label exists, the raw sample time overwrites any
					// @timestamp that came from a "timestamp" label.
					sourceMap.put("@timestamp", TimeUtil.convertEpochToDateTime(sampleTime));
				}
				IndexUtil.addSourceInBulkProcessor(bulkProcessor, sourceMap, indexPrefixName, "_doc");
			}
		}

		if (bulkProcessor != null) {
			IndexUtil.insertUsingBulkProcessor(bulkProcessor, nodeClient, indexPrefixName);
		}
	}

	/**
	 * Runs a Loki query_range request only when loki.enabled is true and loki.server.url is
	 * non-blank. Returns null when disabled, when the URL is blank, or on any failure.
	 */
	public String getLokiResponse() {
		StringBuilder response = null;

		String url = nodeClient.settings().get("loki.server.url", null); // fetch the url from node settings
		boolean lokiEnabled = nodeClient.settings().getAsBoolean("loki.enabled", false);
		if (lokiEnabled) {
			if (url != null && !url.trim().equals("")) {
				// The query is sent as a URL-encoded "query" parameter on a GET request. Loki's
				// default time range applies because no start or end is given.
				url = url + "/loki/api/v1/query_range?";
				String requestJSON = null;

				try {
					requestJSON = "query=" + URLEncoder.encode(lokiQuery.trim(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {

					e1.printStackTrace();
				}

				int responseCode = 0;
				HttpURLConnection con = null;
				DataOutputStream wr = null;
				BufferedReader in = null;
				GZIPInputStream gis = null;

				try {
					URL requestUrl = new URL(url + requestJSON);
					con = (HttpURLConnection) requestUrl.openConnection();
					con.setRequestMethod("GET");

					con.setDoInput(true);
					con.setRequestProperty("content-type", "application/json");
					con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
					con.setDoOutput(true);
					// Both the connect and read timeouts are 180 seconds.
					con.setConnectTimeout(180 * 1000);
					con.setReadTimeout(180 * 1000);

					responseCode = con.getResponseCode();

					in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
					String inputLine;
					response = new StringBuilder();

					// Lines are joined with no separator, which is harmless for JSON.
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					logger.info("FETCH  response Code[================================" + responseCode + "] ");

				} catch (Exception e) {
					System.out.println("Excepetion in FETCH read Data[" + e.getMessage() + "]");
				} finally {
					if (con != null) {
						try {

							con.disconnect();

						} catch (Exception e) {
							logger.info("Failed to disconnect connection " + e);
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							logger.info("Failed to close BufferedReader " + e);
						}
					}
					if (wr != null) {
						try {
							wr.close();
						} catch (Exception e) {
							logger.info("Failed to close DataOutputStream " + e);
						}
					}
					if (gis != null) {
						try {
							gis.close();

						} catch (Exception e) {
							logger.info("Failed to close  GZIPInputStream" + e);
						}

					}

				}

			}

		}

		return response != null ? response.toString() : null;
	}
}
