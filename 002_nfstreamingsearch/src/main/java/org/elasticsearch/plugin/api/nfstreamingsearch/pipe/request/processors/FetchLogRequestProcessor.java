/*
 * Turns a fetch-log condition into paged Elasticsearch searches and reshapes the hits into source
 * maps. The first execute captures the range filter and sends the sort order down the chain. Each
 * chunk then resumes after the previous last hit's sort values and drops aggregations. It keeps
 * only the query string and saved range, then rewrites the @timestamp range and a Painless where
 * script from the condition. A second path turns per-hit requiredIndex, whereCondition and
 * bucketTime fields into a de-duplicated set and runs one blocking request per entry, collecting
 * hits into docsList.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.FetchLogCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.BoolQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryStringQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Instance fields carry state across calls on one processor: initOnce and flagForIndex limit work
 * to the first execute and the first index setting, range and queryString keep filters between
 * chunks, and docsList, timestamp and totalDocsIndexed gather hits on the full-response path.
 */
public class FetchLogRequestProcessor extends QueryConstructProcessor  {
	
	private List<QueryObjectPart> queryObjectPartList;
	
	/**
	 * Reset to zero by postProcessAllHits once a pass over the hits ends.
	 */
	private int countForHit = 0;

	private NodeClient nodeClient;
	private IndexUtil indexUtil = new IndexUtil();
	private SearchRequest request;
	private String indexSuffix = "";
	private FetchLogCondition condition;
	
	/**
	 * Page size of each request built by processListForFullResponse.
	 */
	private int resultSize = 10000; 
	/**
	 * Running count of hits over every response given to getFullResponseForRequest; nothing here
	 * resets it.
	 */
	private long totalDocsIndexed =0;
	/**
	 * Timestamps of the hits in the latest response item; getFullResponseForRequest replaces the
	 * list for each item.
	 */
	private ArrayList< String> timestamp= new ArrayList<String>();
	
	/**
	 * Every hit from getFullResponseForRequest is appended here and the list is that method's
	 * return value, so results of all calls pile up in one list.
	 */
	private List<Map<String, Object>> docsList= new ArrayList<Map<String, Object>>();
	private String type;
	private String latestTimeVal;
	private String firstTimeVal; 
	private int maxDocs =0;
	private DocumentField documentField = null;
	private List<MultiSearchResponse> responseList; 
	/**
	 * The range filter captured on the first execute; modifyRequestForSingleQuery puts it back
	 * into each chunk's query.
	 */
	private QueryBuilder range = null;
	/**
	 * First query_string filter found in the chunk query, held so it can be re-added after the
	 * filter list is cleared.
	 */
	private QueryBuilder queryString =null;
	private List<QueryBuilder> filter = new ArrayList<>() ;
	/**
	 * Set false on the first execute so the range capture and sort hand-off happen once per
	 * instance.
	 */
	private boolean initOnce = true;
	/**
	 * Cleared once the condition's index has been applied, so later chunks keep the indices
	 * already set.
	 */
	private boolean flagForIndex = true;
	
	public FetchLogRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {

		// The query object must be a FetchLogCondition; any other type throws ClassCastException
		// here.
		condition = (FetchLogCondition) queryObjectPart.getQueryObject();
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		super.init(queryObjectPart, ctx, prev);
	}
	private static final NFLogger logger = NFLogManager.getLogger(FetchLogRequestProcessor.class);
	/**
	 * Static, so shared by every instance; jobRequest ends up holding the last request sent by
	 * processListForFullResponse.
	 */
	public static List<Map<String, Object>> docsListAppend = new ArrayList<>();
	public static SearchRequest jobRequest;
	
	@Override
	public int execute(SearchRequest request, NodeClient client) {
		/*Code for setting up query with Interprocessor requests */ 
		
		if(initOnce) {
			// Cleared before the setup below so it runs only on the first call.
			initOnce = false;
		List<SortBuilder<?>> sbl = null;
		BoolQueryBuilder bq = (BoolQueryBuilder) request.source().query();
		BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(bq);
		filter = new ArrayList<>(boolQueryBuilderExtended.getFilter());
		// When several range filters exist, the loop keeps the last one it meets.
		for (int i = 0; i < filter.size(); i++) {
		if (filter.get(i) instanceof RangeQueryBuilder) {
			range=boolQueryBuilderExtended.getFilter().get(i);
			
			}
			}
		sbl = request.source().sorts();
		
		// A processor later in a chain takes the sort list stored in the shared msrc instead of
		// the request's own sorts.
		if(this.getRequestChainPrev() != null) {
			sbl = this.getMsrc().getSbl();
		}
		// Pass the sort order on through an InterProcessorRequest. 
		
		SortCapability.SortsAsObject sobj = new SortCapability.SortsAsObject(sbl);
		InterProcessorRequest ipr = new InterProcessorRequest("Sort", null, this.getConstructName(), null);
			
		ipr.addAttr("SortOn", sobj);
		// Sends the sort order, wrapped as SortsAsObject under the key SortOn, to the processors
		// after this one.
		this.sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
		
		}
		// Stored on every call because modifyRequestForSingleQuery reads the node settings and
		// processRequest reads the request.
		nodeClient = client;
		this.request = request;
		return super.execute(request, client);
	}

	@Override
	public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		
		// Capture the last document from the multi search response of the previous chunk
		
		MultiSearchResponse msr = getChainInputStream().getMsresponse();
		
		// A null response means there is no previous chunk, so the request starts from the
		// beginning.
		if(msr != null )
		{
			Object[] sortvalues = null;
			
			// Only the first response of the multi-search is examined; the sort values of its last
			// hit mark where the next chunk begins.
			SearchResponse sr = msr.getResponses()[0].getResponse();
			int lasthitindex = sr.getHits().getHits().length-1;

			// An empty page leaves sortvalues null, so no search_after is set from it.
			if(lasthitindex >= 0)
			{
				SearchHit sh = sr.getHits().getHits()[lasthitindex];
				sortvalues = sh.getSortValues();
			}
			// continue after the last document of the previous chunk
			if(this.getRequestChainPrev() != null)
			{
				 // Chained processors resume from the sort values kept in msrc, which the head of
				 // the chain records in the branch below.
				 searchRequest.source().searchAfter(getMsrc().getSortvalues());

			}
			else
			{
				if(sortvalues != null)
				{
					searchRequest.source().searchAfter(sortvalues);
					// Recorded so chained processors resume from the same point.
					getMsrc().setSortvalues(sortvalues);
				}

			}
			
		}
		// The parent's aggregation handling runs first; the single-query rewrite after it removes
		// any aggregations still on the source.
		super.modifySearchRequestPerConstructAggregation(searchRequest,true,true,false);
		
		modifyRequestForSingleQuery(searchRequest, null);
		
	}
	
	/*
	 * function to modify the multisearch request in case of single query.
	 */
	private void modifyRequestForSingleQuery(SearchRequest searchRequest,String whereConditionInPipeCase) {
		
		// The query text is always the wildcard *, which updateRequestSource swaps in for the
		// existing query_string filter.
		StringBuilder fetchLogString = new StringBuilder("");
		StringBuilder whereString = new StringBuilder("");
		String startTimeText = condition.getStartTime();
		String endTimeText = condition.getEndTime();
		String spanText = condition.getSpan();
	
		boolean noQueryString = true;
		// Assumes the query is a BoolQueryBuilder; another query type throws ClassCastException.
		BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
			for(int i=0;i<qb.filter().size();i++) {
				if (qb.filter().get(i) instanceof QueryStringQueryBuilder) {
					queryString = qb.filter().get(i);
					noQueryString = false;
					break;
				}
		}
		// Every filter is dropped, script and range ones included; only when a query_string was
		// found are it and the saved range put back, and updateRequestSource rewrites nothing
		// while the filter list is empty.
		qb.filter().clear();
		if(noQueryString == false) {
		qb.filter(queryString);
		qb.filter(range);	
		searchRequest.source().query(qb);
		}
		if(searchRequest.source() !=null && searchRequest.source().aggregations() !=null) {

			SearchSourceUtil.removeAggregations(searchRequest.source());
			
		}

		
		fetchLogString.append("*");
		/* code for setting the required index.*/
		if (condition.getINDEX() != null && !condition.getINDEX().isEmpty()) {
		
			// Quotes left from parsing are stripped; $Env$ and $env$ become the node's env setting
			// when that setting exists.
			String index = condition.getINDEX().replace("\"", "");
			if (nodeClient.settings().get("env") != null) // $Env$ in the index pattern is the node's env
				index = index.replace("$Env$", nodeClient.settings().get("env")).replace("$env$", nodeClient.settings().get("env"));
			
			/* setting index in msrc, only the first time */
			if(flagForIndex) {
			// Applied once per instance; later chunks keep these indices and the copy in msrc.
			searchRequest.indices(new String[] {index});
			this.getMsrc().setOrigIndices(searchRequest.indices());
			flagForIndex = false;
			}
		}
		
		// A non-empty whereConditionInPipeCase takes priority over the condition's own where
		// filters.
		createWhereConditionForSigleQuery(whereConditionInPipeCase,whereString);
		updateRequestSource(searchRequest, fetchLogString, whereString, startTimeText, endTimeText, spanText);
	}
	
	/*
	 * function to create where conditions in case of single query
	 */
	private void createWhereConditionForSigleQuery(String whereConditionInPipeCase,StringBuilder whereString) {
		
		// Builds a Painless boolean expression in whereString. A plain field becomes a size guard
		// plus comparison, e.g. field status, operator ==, value 200 gives doc['status'].size() !=
		// 0 && doc['status'].value == 200 ; names already starting with doc[ are used as written,
		// without the guard.
		if(whereConditionInPipeCase != null && !whereConditionInPipeCase.equals("")) {
			whereString.append(whereConditionInPipeCase);
		}else if (condition.getRequestJSON() != null && ((JSONObject) condition.getRequestJSON()).get("query") != null
				&& ((JSONObject) ((JSONObject) condition.getRequestJSON()).get("query")).get("where") != null
				&& ((JSONObject) ((JSONObject) ((JSONObject) condition.getRequestJSON()).get("query")).get("where"))
						.get("filters") != null) {
			JSONObject obj = (JSONObject) condition.getRequestJSON();
			JSONObject queryObj = (JSONObject) obj.get("query");
			JSONObject whereObj = (JSONObject) queryObj.get("where");
			JSONArray whereFiltersArray = (JSONArray) whereObj.get("filters");
			Iterator<JSONObject> it = whereFiltersArray.iterator();
			while (it.hasNext()) {
				JSONObject object = it.next();
				Object field = object.get("field");
				if (field == null || (field.equals(""))) {
					// Logical entries become &&, || or ! and are skipped while whereString is
					// empty, so the expression never begins with an operator.
					if (object.get("logical") != null && whereString.length() > 0) { // none before the first condition (after starttime)
						String logical = object.get("logical").toString();
						String logicalText = getAndOrValue(logical);
						whereString.append(logicalText + " ");
					}
				} else {
					String fieldName = field.toString();
					fieldName = fieldName.replace("\"", "");
					if (fieldName.startsWith("doc[")) {
						
						if(condition.getIn() != null) {
							// With an IN condition, a value starting with ( has each ( turned into
							// a space and one ( set before the field, e.g. doc['x'].value, ==, (1
							// gives (doc['x'].value ==  1 .
							if(object.get("value").toString().startsWith("(")) {
								String val = object.get("value").toString();
							    val = val.replace("(", " ");
								whereString.append("(" + fieldName + " " + object.get("operator") + " " + val + " ");
							}else if(object.get("value").toString().endsWith(")")) {
								whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value") + " ");
							}else {
								whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value") + " ");
							}
						}else {
						whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value") + " ");
						}
					} else {
					
						if(condition.getIn() != null) {
							// Same handling for plain names, with the ( placed after the size
							// guard: field x, operator ==, value (1 gives doc['x'].size() != 0 &&
							// (doc['x'].value ==  1 .
							if(object.get("value").toString().startsWith("(")) {
								String val = object.get("value").toString();
							    val = val.replace("(", " ");
							    
								whereString.append("doc['" + fieldName + "'].size() != 0 && ");
								whereString.append("(doc['" + fieldName + "'].value "  + object.get("operator") + " " + val + " ");
							}else if(object.get("value").toString().endsWith(")")) {
								whereString.append("doc['" + fieldName + "'].size() != 0 && ");
								whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value") + " ");
							}else {
								whereString.append("doc['" + fieldName + "'].size() != 0 && ");
								whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value") + " ");
							}
							
						}else {
						
							whereString.append("doc['" + fieldName + "'].size() != 0 && ");
						    whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value") + " ");
						}
					}
				}
			}

		}
	}
	
	/*
	 * function to update Request Source
	 */
	private void updateRequestSource(SearchRequest searchRequest,StringBuilder fetchLogString,StringBuilder whereString,
			String startTimeText,String endTimeText,String spanText) {
		// Wildcard query built from fetchLogString; it takes the place of the first query_string
		// filter.
		QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilderExtended(fetchLogString.toString());

		if (searchRequest.source().query() instanceof BoolQueryBuilder) {
			BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
			// The time object is read before the filters change, so it reflects the range now in
			// the query.
			JSONObject timeObject  = populateUpdatedTimeObject(startTimeText,endTimeText,spanText,qb);
			
			BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);

				
			// With no filters left, nothing is rewritten, the where script included.
			if (qb.filter() != null && qb.filter().size() > 0) {
				List<QueryBuilder> listBuilder = boolQueryBuilderExtended.getFilter();

				setUpdatedRange(searchRequest, timeObject, boolQueryBuilderExtended, listBuilder);
				
				setUpdateQueryString(searchRequest, queryStringQueryBuilder, qb, boolQueryBuilderExtended, listBuilder);
			
				// Read again from the query after the range and query_string swaps; the script is
				// removed and added on this list directly, and the query is not set again
				// afterwards.
				List<QueryBuilder> listBuilderScript = ((BoolQueryBuilder) searchRequest.source().query()).filter();
				if(whereString != null && !whereString.toString().trim().equals("")) {
				clearScript(listBuilderScript);
				Script script = new Script(whereString.toString());
				ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(script);
				listBuilderScript.add(scriptQueryBuilder);
				}
			}

		}
	}
	
	/*
	 * function to getAndOrValue
	 */
	private String getAndOrValue(String text) {
		// Case-insensitive; any other word comes back upper-cased, so it enters the script as
		// written.
		text = text.toUpperCase();
		switch (text) {
		case "AND":
			return "&&";
		case "OR":
			return "||";
		case "NOT":
			return "!";
		default:
			return text;
		}
	}

	/*
	 * function to updated Time Object
	 */
	private JSONObject populateUpdatedTimeObject(String startTimeText,String endTimeText,String spanText,BoolQueryBuilder qb) {
		
		// Finds the @timestamp range by serialising the bool query to JSON and walking its filter
		// array, under either a top-level bool or a query.bool wrapper.
		JSONParser parser = new JSONParser();
		Object parsedObject = null;
		try {
			parsedObject = parser.parse(qb.toString());
		} catch (ParseException e) {
			// A parse failure is only logged; jsonObject is then null and the lookups below throw.
			logger.error("[FetchRequestProcessor] Invalid Json format...{}",e.getMessage());
		}
		JSONObject jsonObject = (JSONObject) parsedObject;
		JSONObject timeObject = null;
		// Filter 1 is tried first; if it is missing or not a range, the exception or null result
		// falls back to filter 0.
		try {
			if (jsonObject.get("bool") != null) {
				timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonObject.get("bool"))
						.get("filter")).get(1)).get("range")).get("@timestamp");
				if (timeObject == null) {
					timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonObject
							.get("bool")).get("filter")).get(0)).get("range")).get("@timestamp");
				}
			} else {
				timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject
						.get("query")).get("bool")).get("filter")).get(1)).get("range")).get("@timestamp");
				if (timeObject == null) {
					timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject
							.get("query")).get("bool")).get("filter")).get(0)).get("range")).get("@timestamp");
				}
			}
		} catch (Exception e) {
			if (jsonObject.get("bool") != null) {
				timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonObject.get("bool"))
						.get("filter")).get(0)).get("range")).get("@timestamp");
			} else {
				timeObject = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObject
						.get("query")).get("bool")).get("filter")).get(0)).get("range")).get("@timestamp");
			}
		}
		// json-simple parses integers as Long, so the cast expects a numeric from value.
		long startDate = (long) timeObject.get("from");
		if (startTimeText != null && !startTimeText.equals("")) {
			startTimeText = startTimeText.replace("\"", "");
             startDate =  Long.parseLong(startTimeText);
			// A start of 1000 is written as from 999, one millisecond earlier; a start of 0 stays
			// 0. The value is stored as a String, which the later Long.parseLong calls accept.
			if(startDate != 0) {
             long requiredStartTime = startDate-1;
             startTimeText = Long.toString(requiredStartTime);
			}
			timeObject.put("from", startTimeText);
		} 
		// The end is chosen in order: an explicit end time, then start plus span from TimeUtil
		// using the start before the one-millisecond shift, else the current time.
		if (endTimeText != null && !endTimeText.equals("")) {
		timeObject.put("to", endTimeText.replace("\"", ""));
		}else if((endTimeText == null || endTimeText.equals(""))&& (spanText != null && !spanText.equals(""))){
			long endDateMillis = TimeUtil.calculateEndDateInEpoch(startDate, spanText.replace("\"", ""));
			endTimeText = String.valueOf(endDateMillis);
			timeObject.put("to", endTimeText.replace("\"", ""));
		}else {
			Instant instant = Instant.now();
			long timeStampMillis = instant.toEpochMilli();
			endTimeText = String.valueOf(timeStampMillis);
			timeObject.put("to", endTimeText.replace("\"", ""));
		}
		return timeObject;
	}

	/*
	 * function to setUpdated Range
	 */
	private void setUpdatedRange(SearchRequest searchRequest, JSONObject timeObject, BoolQueryBuilderExtended boolQueryBuilderExtended, List<QueryBuilder> listBuilder) {
		// Replaces the first range filter with a new @timestamp range built from timeObject, which
		// must carry from, to, include_lower, include_upper, format and boost or toString on the
		// missing key throws. Both hasMaxDocs branches build the same range.
		for (int i = 0; i < listBuilder.size(); i++) {
			if (listBuilder.get(i).getName().toString().equals("range")) {
				if (getQueryContext().hasMaxDocs()) {
					RangeQueryBuilder rangeBuilder = QueryBuilders.rangeQuery("@timestamp")
							.from(Long.parseLong(timeObject.get("from").toString()))
							.to(Long.parseLong(timeObject.get("to").toString()))
							.includeLower(Boolean.parseBoolean(timeObject.get("include_lower").toString()))
							.includeUpper(Boolean.parseBoolean(timeObject.get("include_upper").toString()))
							.format(timeObject.get("format").toString())
							.boost(Float.parseFloat(timeObject.get("boost").toString()));

					BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(i);

					bq.filter(rangeBuilder);
					searchRequest.source().query(bq);

				} else {
					RangeQueryBuilder rangeBuilder = QueryBuilders.rangeQuery("@timestamp")
							.from(Long.parseLong(timeObject.get("from").toString()))
							.to(Long.parseLong(timeObject.get("to").toString()))
							.includeLower(Boolean.parseBoolean(timeObject.get("include_lower").toString()))
							.includeUpper(Boolean.parseBoolean(timeObject.get("include_upper").toString()))
							.format(timeObject.get("format").toString())
							.boost(Float.parseFloat(timeObject.get("boost").toString()));

					BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(i);
					bq.filter(rangeBuilder);
					searchRequest.source().query(bq);

				}
				break;
			}
		}

	}
	
	/*
	 * function to set Update QueryString
	 */
	private void setUpdateQueryString(SearchRequest searchRequest, QueryStringQueryBuilder queryStringQueryBuilder,
			BoolQueryBuilder qb, BoolQueryBuilderExtended boolQueryBuilderExtended, List<QueryBuilder> listBuilder) {
		// Swaps only the first query_string filter for the given builder, through the extended
		// builder's removeFilter.
		for (int i = 0; i < listBuilder.size(); i++) {
			if (listBuilder.get(i).getName().toString().equals("query_string")) {
				BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(i);
				bq.filter(queryStringQueryBuilder);
				searchRequest.source().query(bq);
				break;
			}
		}
	}
	
	/*
	 * function to clear Script
	 */
	private void clearScript(List<QueryBuilder> listBuilderScript) {
		// Removes only the first filter named script, editing the list in place.
		for(int i=0;i<listBuilderScript.size();i++) {
			if(listBuilderScript.get(i).getName().toString().equals("script")) {
			    listBuilderScript.remove(i);	
				break;
			}
	}
	
	}

	/**
	 * function to create and set index script in meta
	 */
	private void createAndSetIndexScript(SearchRequest searchRequest, StringBuilder scriptFieldString,
			StringBuilder scriptString, StringBuilder indexString, NodeClient client) {

		// Builds the Painless expression that names a document's target index and adds it as
		// script field requiredIndex; scriptString gets a prelude defining nfcondition and
		// requiredIndex. A literal index is quoted as it is, env placeholders become the node's
		// env setting, and a tier placeholder becomes a per-document lookup.
		if (condition.getINDEX() != null && !condition.getINDEX().isEmpty()) {
			String index = condition.getINDEX().replace("\"", "");
			/* checking for variable in index */
			if (index.contains("$")) {
				if (index.contains("$Env$") || index.contains("$env$") || index.contains("$Env.keyword$") || index.contains("$env.keyword$")) {
					String env = client.settings().get("env");
					if (env != null) {
						index = index.replace("$Env$", env);
						index = index.replace("$env$", env);
						index = index.replace("$Env.keyword$", env);
						index = index.replace("$env.keyword$", env);
						indexString.append("'" + index + "'");
					}
				}
				if (index.contains("$Tier$") || index.contains("$tier$") || index.contains("$Tier.keyword$") || index.contains("$tier.keyword$")) {
					// The tier form rebuilds indexString from the index after any env replacement,
					// e.g. logs-$tier$-x gives 'logs-' + doc['tier'].value +'-x', and
					// $tier.keyword$ reads doc['tier.keyword'].
					indexString = new StringBuilder("");
					String lowerIndex = index.toLowerCase();
					
					/* code to handle $tier.keyword$ correctly */
					int start=0;
					int end=0;
					if(index.contains("$tier.keyword$") || index.contains("$Tier.keyword$")) {
						// Positions come from a lower-cased copy so $Tier$ and $tier$ are found
						// alike; when both tier forms appear, the $tier$ match, set second, wins.
						start = lowerIndex.indexOf("$tier.keyword$");
						end = start + "$tier.keyword$".length();
					}
					if(index.contains("$tier$") || index.contains("$Tier$")) {
						start = lowerIndex.indexOf("$tier$");
						end = start + "$tier$".length();
					}
					
					
					String indexInitial = index.substring(0, start);
					String indexMiddle = index.substring(start, end).replace("$", "");
					String indexTail = index.substring(end, index.length());
					
					indexString.append("'" + indexInitial + "' + doc['" + indexMiddle + "'].value +'" + indexTail + "'");
				}
				// The same expression is returned by the script field and assigned to
				// requiredIndex in scriptString.
				scriptFieldString.append(" return (").append(indexString).append(")");
				scriptString.append(" def nfcondition = true;def requiredIndex = null;requiredIndex =  (").append(indexString).append(");");
			} else {
				indexString.append(index);
				scriptFieldString.append(" return ('").append(indexString).append("')");
				scriptString.append(" def nfcondition = true;def requiredIndex = null;requiredIndex =  ('").append(indexString).append("');");
			}
			searchRequest.source().scriptField("requiredIndex", new Script(scriptFieldString.toString()));
		}
	}

	/**
	 * function to set bucket time value in request
	 * 
	 * @param searchRequest
	 * @param bucketTimeString
	 */
	private void setBucketTimeInRequest(SearchRequest searchRequest,StringBuilder bucketTimeString) {
		// Returns the document's bucketTime, or null when the document lacks it, as script field
		// bucketTime.
		bucketTimeString.append("if(doc.containsKey('bucketTime')){return doc['bucketTime'].value}else{return null}");
		searchRequest.source().scriptField("bucketTime", new Script(bucketTimeString.toString()));
	}

	/**
	 * function to update where condition and populate param map
	 */
	private void updateWhereConditionAndPopulateParamMap(StringBuilder whereString, Map<String, String> paramMap) {
		// Like createWhereConditionForSigleQuery, but values get single quotes for Painless,
		// logical words are appended even at the start, and $name$ fields become numbered
		// placeholders recorded in paramMap. The request JSON must contain query.where.filters.
		JSONObject obj = (JSONObject) condition.getRequestJSON();
		JSONObject queryObj = (JSONObject) obj.get("query");
		JSONObject whereObj = (JSONObject) queryObj.get("where");
		JSONArray whereFiltersArray = (JSONArray) whereObj.get("filters");
		Iterator<JSONObject> it = whereFiltersArray.iterator();
		while (it.hasNext()) {
			JSONObject object = it.next();
			Object field = object.get("field");
			if (field == null || (field.equals(""))) {
				if (object.get("logical") != null) {
					String logical = object.get("logical").toString();
					String logicalText = getAndOrValue(logical);
					whereString.append(logicalText + " ");
				}
			} else {
				String fieldName = field.toString();
				fieldName = fieldName.replace("\"", "");
				if (fieldName.contains("$")) {
					// Text between the first and last $ names the field and text after the last $
					// stays as a suffix; keys are numbered by map size, so field $host$.keyword,
					// operator ==, value "a" records param0=host and appends param0.keyword == 'a'
					// .
					String param = fieldName.substring(fieldName.indexOf('$') + 1, fieldName.lastIndexOf('$'));
					String paramLast = fieldName.substring(fieldName.lastIndexOf('$') + 1, fieldName.length());
					int size = paramMap.size();
					paramMap.put("param" + size, param);
					
					// With an IN condition the raw $name$ field text is written in place of a
					// placeholder.
					if (condition.getIn() != null) {
   						if(object.get("value").toString().startsWith("(")) {
   							String val = object.get("value").toString();
						    val = val.replace("(", " ");
							whereString.append("(" + fieldName + " " + object.get("operator") + " " + val.replace("\"", "''") + " ");
						}else if(object.get("value").toString().endsWith(")")) {
							whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value").toString().replace("\"", "'")+ " ");
						}else {
							whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
						}
					}else {
					whereString.append("param" + size+paramLast + " " + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
					}
				} else if (!fieldName.startsWith("doc[")) {
					
					if (condition.getIn() != null) {
						if(object.get("value").toString().startsWith("(")) {
							String val = object.get("value").toString();
						    val = val.replace("(", " ");
						    
							whereString.append("doc['" + fieldName + "'].size() != 0 && ");
							whereString.append("(doc['" + fieldName + "'].value "  + object.get("operator") + " " + val.toString().replace("\"", "'") + " ");
						}else if(object.get("value").toString().endsWith(")")) {
							whereString.append("doc['" + fieldName + "'].size() != 0 && ");
							whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
						}else {
							whereString.append("doc['" + fieldName + "'].size() != 0 && ");
							whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
						}
					}else {
					
						whereString.append("doc['" + fieldName + "'].size() != 0 && ");
				       whereString.append("doc['" + fieldName + "'].value "  + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
					}
				} else {
					if (condition.getIn() != null) {
						if(object.get("value").toString().startsWith("(")) {
							String val = object.get("value").toString();
						    val = val.replace("(", " ");
							whereString.append("(" + fieldName + " " + object.get("operator") + " " + val.replace("\"", "''") + " ");
						}else if(object.get("value").toString().endsWith(")")) {
							whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
						}else {
							whereString.append(fieldName + " " + object.get("operator") + " " + object.get("value").toString().replace("\"", "'") + " ");
						}
					}else {
					whereString.append(fieldName + " " + object.get("operator") + "  " + object.get("value").toString().replace("\"", "'") + "");
					}
				}
			}
		}
	}
	
	public void processRequest() throws  java.text.ParseException {

		// Turns each range filter's bounds into a UTC date string with whole seconds and back to
		// epoch milliseconds through getEpochFromDateString, then sets the request's indices from
		// the condition. The (long) casts need the bounds to be Long objects.
		BoolQueryBuilder qb = (BoolQueryBuilder) request.source().query();
		BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);
		List<QueryBuilder> listBuilder = boolQueryBuilderExtended.getFilter();

		for (QueryBuilder queryBuilder : listBuilder) {
			if (queryBuilder.getName().equals("range")) {

				RangeQueryBuilder rangeQueryBuilder = (RangeQueryBuilder) queryBuilder;

				long fromTime = (long) rangeQueryBuilder.from();

				long toTime = (long) rangeQueryBuilder.to();

				Date fromDate = new Date(fromTime);
				Date toDate = new Date(toTime);

				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));

				String fromDateTime = format.format(fromDate);
				String toDateTime = format.format(toDate);

				long stime = 0;
				long etime = 0;
				try {
					stime = getEpochFromDateString(fromDateTime);
					etime = getEpochFromDateString(toDateTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

		}
		if (condition.getINDEX() != null && !condition.getINDEX().isEmpty()) {
			String index = condition.getINDEX().replace("\"", "");
			// Unlike modifyRequestForSingleQuery, env placeholders are not replaced here.
			request.indices(new String[] { index });

		}

	}
	
	
	public long getEpochFromDateString(String timeString) throws ParseException {
		// Parses in the JVM default time zone; a string not matching the pattern leaves date null,
		// and getTime then throws NullPointerException. Input and result are printed to standard
		// output.
		System.out.println("passing string : " + timeString);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Date date = null;
		try {
			date = df.parse(timeString);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		long epoch = date.getTime();
		System.out.println("epoch time of parsed string : " + epoch);

		return epoch;
	}	
	
	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) 
	{
		
	}
	
	@Override
	public void preProcessAllHits() {

	}

	@Override
	public void postProcessAllHits() {
	
		countForHit=0;
	}
	
	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,Map<String, DocumentField> fieldMap) {

		// Hits pass through unchanged.
		return hit;
	}
	
	public void identifyFloatValuesFromExistingFields(Map<String, Object> sourceMap, Set<String> fields,Map<String,Map<String,Set<String>>> doubleFieldMap,String index, String type) {
		
		// Records, per index and type, which fields in sourceMap hold decimal non-integer values;
		// only the first call for a given index and type fills the entry, and later calls leave it
		// as it is.
		Set<String> doubleFields = new HashSet<>();
		Map<String, Set<String>> typeFieldMap = new HashMap<>();
		
		if(doubleFieldMap.get(index) == null) {
			addTypesAndFields(sourceMap, fields, doubleFieldMap, index, type, doubleFields, typeFieldMap);
		}else {
			typeFieldMap = doubleFieldMap.get(index);
			if(typeFieldMap.get(type) == null ) {
				addTypesAndFields(sourceMap, fields, doubleFieldMap, index, type, doubleFields, typeFieldMap);
			}
		}
	}

	/**
	 * @param sourceMap
	 * @param fields
	 * @param doubleFieldMap
	 * @param index
	 * @param type
	 * @param doubleFields
	 * @param typeFieldMap
	 */
	private void addTypesAndFields(Map<String, Object> sourceMap, Set<String> fields,Map<String, Map<String, Set<String>>> doubleFieldMap, String index, String type,
			Set<String> doubleFields, Map<String, Set<String>> typeFieldMap) {
		// A field is recorded when IndexUtil finds its text float-like but not int-like; null
		// values are skipped. The set replaces any earlier one for the type, and the type map is
		// stored under the index.
		for (String field : fields) {
			boolean isFloat = false;
			boolean isInt = false;
			if (sourceMap.get(field) != null) {
				String val = sourceMap.get(field).toString();
				isFloat = indexUtil.isFloatType(val);
				isInt = indexUtil.isIntType(val);

				if (isFloat && !isInt) {
					doubleFields.add(field);
				}
			}
		}
		typeFieldMap.put(type, doubleFields);
		doubleFieldMap.put(index, typeFieldMap);
	}

	public void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap,Map<String, Map<String, Set<String>>> doubleFieldMap, boolean isValidTypeAndFieldSet,String index, String type) {
		
		// Overload without a sort timestamp; the reference time then comes from the @timestamp
		// field or the source.
		setSourceMapFromFieldMap(sourceMap, fieldMap,null, doubleFieldMap, isValidTypeAndFieldSet, index, type);
	}
	
	public void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap, Object timestamp, Map<String, Map<String, Set<String>>> doubleFieldMap, boolean isValidTypeAndFieldSet, String index, String type) {
		// The reference time comes from the @timestamp field, else the given sort value, else the
		// source's @timestamp converted to epoch, which must then exist. Fields whose value equals
		// that time become formatted dates; the rest get float tracking and decimal truncation.
		Set<String> doubleFields = new HashSet<>();
		String time = "";
		DocumentField timestampField = fieldMap.get("@timestamp");
		if (timestampField != null) {
			List<Object> timeArray = timestampField.getValues();
			if (timeArray.size() > 0)
				time = timeArray.get(0).toString();
		} else if (timestamp != null) {
			//Sort timestamp;
			time = timestamp.toString();
		}
		else {
			/*to be used for chunked request if @timestamp not present in field*/
			time = Long.toString(TimeUtil.convertDateToEpoch(sourceMap.get("@timestamp").toString()));
		}
		
		for (Map.Entry<String, DocumentField> entry : fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			if (entry.getValue() != null) {
				Object fieldValue = entry.getValue().getValue();
				// @timestamp and timestamp are never copied, so the source keeps its own values
				// for them.
				if (fieldName.equals("@timestamp") || fieldName.equals("timestamp")) {
				
				} else {
					
					// Matching is by string equality: with time 5000, a field printing as 5000 is
					// rendered in the system zone as yyyy-MM-dd HH:mm:ss.SSS.
					if (fieldValue != null && fieldValue.toString() != null
							&& !fieldValue.toString().trim().equals("") && time.equals(fieldValue.toString())) {
					
						sourceMap.put(fieldName, TimeUtil.convertEpochToDateTimeSystemTZone(fieldValue,"yyyy-MM-dd HH:mm:ss.SSS"));
					}else {
						
						//Code to process Floating Value
						if(fieldValue !=null) {
							String val = fieldValue.toString();
							// Float tracking runs only when a map is given and
							// isValidTypeAndFieldSet is true; the field set for this index and
							// type is extended and written back.
							if(doubleFieldMap != null && isValidTypeAndFieldSet) {
								
								Map<String, Set<String>> typeFieldMap = doubleFieldMap.get(index);
								if(typeFieldMap != null) {
									 doubleFields = typeFieldMap.get(type);
								}
								
								boolean isFloat = false;
								boolean isInt = false;
								isFloat = indexUtil.isFloatType(val);
								isInt = indexUtil.isIntType(val);
								
								if(isFloat && !isInt) {
									doubleFields.add(fieldName);
								}
								if(typeFieldMap != null) {
									typeFieldMap.put(type,doubleFields);
								}
								doubleFieldMap.put(index, typeFieldMap);
							}
							fieldValue = truncateDecimalValues(fieldValue, val);
						}
						sourceMap.put(fieldName, fieldValue);
					}
				}
			}
		}
	}

	/**
	 * @param fieldValue
	 * @param val
	 */
	private Object truncateDecimalValues(Object fieldValue, String val) {
		Object value = fieldValue;
		// Only non-String values whose text has a dot are changed. 2.0 prints as 2 and is returned
		// unchanged; otherwise at most three digits after the point are kept, truncated, so
		// 3.14159 becomes 3.141, parsed back as Double for Double input and Float otherwise.
		if(!fieldValue.getClass().getName().equalsIgnoreCase("java.lang.String") && val.contains(".")) {
			
			Double number = Double.parseDouble(val);
			if(number.longValue() == number.doubleValue()) {
			      val = Long.toString(number.longValue());
			 	}
			else {
				/* using BigDecimal to avoid E value from Double*/
			      val = BigDecimal.valueOf(number.doubleValue()).toPlainString();
			}
			// Through BigDecimal, 1.5E-7 prints as 0.00000015 and is cut to 0.000, giving 0.0.
			if(val.contains(".")) {
			StringBuilder sb = new StringBuilder();
			int i = val.indexOf(".");
			sb.append(val.substring(0,i)).append(".").append(val.substring(i+1,Math.min(i+4,val.length())));
			fieldValue = sb.toString();
			String s = sb.toString();
			if(value.getClass().getName().equalsIgnoreCase("java.lang.Double")) {
				value = Double.parseDouble(s);
			}else {
			value = Float.parseFloat(s);
			}
			}else {
				value = fieldValue;
			}
		}
		return value;
	}
	
	private List<MultiSearchResponse> processListForFullResponse(NodeClient client, Set<JSONObject> jsonSet,
			SearchRequest request) {
		List<MultiSearchResponse> responseList = new ArrayList<MultiSearchResponse>();
		// Each set entry becomes its own request of up to resultSize hits; requests run one after
		// another, each blocking for up to 90 seconds.
		int size = resultSize;
		for (JSONObject jsonObject : jsonSet) {
			SearchRequest searchRequest = createRequest(jsonObject, request, size);
			// Counts every matching hit instead of stopping at the default limit.
			searchRequest.source().trackTotalHitsUpTo(Integer.MAX_VALUE);
			jobRequest = searchRequest;
			MultiSearchResponse response = client.prepareMultiSearch().add(searchRequest)
					.get(TimeValue.timeValueSeconds(90));
			// Hits go into docsList, while the response objects are appended to the local list
			// returned here.
			getFullResponseForRequest(response, client, responseList, searchRequest);
		}

		return responseList;
	}
	
	public List<Map<String, Object>> getFullResponseForRequest(MultiSearchResponse items, NodeClient client,
			List<MultiSearchResponse> responseList, SearchRequest searchRequest) {
		
		 long hitsCount = 0 ;
		 
		logger.info("retriving TotalIndexesAndWhere Conditions for fetclog");
			// The response is recorded before its items are read.
			responseList.add(items);
			try {
				for (MultiSearchResponse.Item response : items) {

					// An item with a null response ends the loop, so later items are skipped.
					if (response.getResponse() == null) {
						break;
					}
					SearchHit[] searchHits = response.getResponse().getHits().getHits();
			
					hitsCount = searchHits.length;
					totalDocsIndexed = hitsCount +  totalDocsIndexed;
					 // Replaced for each item, so it ends holding only the last item's timestamps.
					 timestamp = new ArrayList<String>();
					if (searchHits.length > 0) {
						for (SearchHit hit : searchHits) {
							Map<String, Object> sourceMap = hit.getSourceAsMap();

							Map<String, DocumentField> fieldMap = hit.getFields();
							if (fieldMap != null && fieldMap.size() > 0) {
								if (sourceMap == null) {
									sourceMap = new HashMap<>();
								}
							}
							// Adds the hit's index, prefixed with the cluster alias for remote
							// hits; a name containing _tempindex is cut at that marker, e.g. alias
							// c1 and index logs_tempindex2 give c1:logs.
							if (!sourceMap.containsKey("index")) {

								
							    if(hit.getIndex().contains("_tempindex")) {	
							    	sourceMap.put("index", 	hit.getClusterAlias()==null?
										hit.getIndex().split("_tempindex")[0]:hit.getClusterAlias()+":"+hit.getIndex().split("_tempindex")[0]);
							    }
							    else {
							    	sourceMap.put("index",hit.getClusterAlias()==null?
										hit.getIndex():hit.getClusterAlias()+":"+hit.getIndex());
							    	
							    }
							    		
								}
							if(fieldMap.get("timevalue") != null ) {
								// seconds with a zero-padded millisecond fraction
								long nowMillis = Instant.now().toEpochMilli();
								// Example: 1234005 ms gives 1234 and 1005 trimmed to 005, so
								// 1234.005.
								String timeValue = Long.toString(nowMillis/1000)+'.'+Long.toString(1000 + nowMillis%1000).substring(1);
								try {
									sourceMap.put("timevalue",Double.valueOf(timeValue));
									}catch(NumberFormatException e) {
										logger.error("Exception :",e);
									}
							}
							// The @timestamp source value must be a String; any exception here is
							// caught below and ends processing of the remaining hits.
							String time = (String)sourceMap.get("@timestamp");
							timestamp.add(time);
							docsList.add(sourceMap);
						}
					}
				}	
			} catch (Exception e) {
				// The exception is logged and whatever was collected so far is returned.
				logger.error("Exception :",e);
			}
	return docsList;
	}

	private SearchRequest createRequest(JSONObject jsonObject, SearchRequest request, int size) {

		// Builds a fresh request for one set entry: a range from bucketTime to now, a query
		// string, and an optional where script, sorted newest first.
		String whereCondition = "";
		SearchRequest searchRequest = new SearchRequest();

		BoolQueryBuilder qb = (BoolQueryBuilder) request.source().query();

		String startTime = null;
		if (jsonObject.get("bucketTime") != null) {
			startTime = jsonObject.get("bucketTime").toString();
		}

		// A bucketTime containing z or Z is read as a date string and converted to epoch
		// milliseconds.
		if (startTime != null && (startTime.contains("z") || startTime.contains("Z"))) {
			long startTimeLong = TimeUtil.convertDateToEpoch(startTime);
			startTime = Long.toString(startTimeLong);
		}

		// With no end and no span the range ends at the current time, and the start moves back one
		// millisecond.
		JSONObject timeObject = populateUpdatedTimeObject(startTime, null, null, qb);

		RangeQueryBuilder rangeBuilder = QueryBuilders.rangeQuery("@timestamp")
				.from(Long.parseLong(timeObject.get("from").toString()))
				.to(Long.parseLong(timeObject.get("to").toString()))
				.includeLower(Boolean.parseBoolean(timeObject.get("include_lower").toString()))
				.includeUpper(Boolean.parseBoolean(timeObject.get("include_upper").toString()))
				.format(timeObject.get("format").toString()).boost(Float.parseFloat(timeObject.get("boost").toString()));

		// now build the bool query builder

		SearchSourceBuilder source = new SearchSourceBuilder();

		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		boolQueryBuilder.filter(rangeBuilder);
		boolQueryBuilder
				.filter(QueryBuilders.queryStringQuery("query").defaultField("*").analyzeWildcard(true));

		if (jsonObject.get("whereCondition") != null) {
			whereCondition = jsonObject.get("whereCondition").toString();
			Script script = new Script(whereCondition);
			ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(script);
			boolQueryBuilder.filter(scriptQueryBuilder);
		}

		source.query(boolQueryBuilder);
		// Also adds an @timestamp sort to the caller's request each time this runs.
		request.source().sort("@timestamp");
		source.sort("@timestamp", SortOrder.DESC);
		searchRequest.source(source);
		searchRequest.source().size(size);

		// The shared rewrite clears the filters and restores the query_string plus the range
		// captured in execute. It then rebuilds the range, query string and script; an empty
		// whereCondition falls back to the condition's own where filters.
		modifyRequestForSingleQuery(searchRequest, whereCondition);
		
		// Set last, so the entry's lower-cased index overrides any index the rewrite applied;
		// requiredIndex must be present or toString throws.
		String index = jsonObject.get("requiredIndex").toString();
		searchRequest.indices(new String[] {index.toLowerCase()});

		return searchRequest;

	}
	
	private Map<String, Object> parseAndInsertData(NFHit hit, MultiSearchResponse items,Map<String, Object> recordsSize, boolean isLargeSize) {

		// Adds each returned hit's source map to the NFHit and fills it from doc-value fields,
		// using the NFHit's first sort value as the time when no @timestamp field exists.
		// recordsSize is returned as passed in.
		Map<String, Object> sourceMap = new HashMap<>();
		try {
				logger.debug("Received MultiSearchResponse response..");

			for (MultiSearchResponse.Item response : items) {
				// An item without a response throws here; the exception is logged and the
				// remaining items are skipped.
				SearchHit[] searchHits = response.getResponse().getHits().getHits();
				if (searchHits.length > 0) {
					for (SearchHit searchHit : searchHits) {
						sourceMap = searchHit.getSourceAsMap();
						hit.addNfHitSourceMapList(sourceMap);
						Map<String, DocumentField> fieldMap = searchHit.getFields();
						Object[] sortValues = hit.getSortValues();
						if (fieldMap != null && fieldMap.size() > 0) {
							if (sourceMap == null) {
								sourceMap = new HashMap<>();
							}
							
							if (fieldMap.get("@timestamp") == null && (sortValues != null && sortValues.length > 0)) {
								setSourceMapFromFieldMap(sourceMap, fieldMap, sortValues[0]);
							} else {
								setSourceMapFromFieldMap(sourceMap, fieldMap);
							}
						}
						if (!sourceMap.containsKey("index")) {
							sourceMap.put("index", hit.getIndex());
						}
					}
				}
			}
		} catch(ElasticsearchParseException e) {
			logger.error("Exception :",e);
		}
		catch (Exception e) {
			logger.error("Exception :",e);
		} 
		return recordsSize;
	}
	
	private void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap, Object timestamp) {
		// Variant without float tracking that uses TimeUtil.convertEpochToDateTime. With no time
		// source, time stays empty, and since blank values are excluded first, no field is turned
		// into a date.
		String time = "";
		DocumentField timestampField = fieldMap.get("@timestamp");
		if (timestampField != null) {
			List<Object> timeArray = timestampField.getValues();
			if (timeArray.size() > 0)
				time = timeArray.get(0).toString();
		} else if (timestamp != null) {
			time = timestamp.toString();
		}
		for (Map.Entry<String, DocumentField> entry : fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			if (entry.getValue() != null) {
				Object fieldValue = entry.getValue().getValue();
				if (fieldName.equals("@timestamp") || fieldName.equals("timestamp")) {

				} else {
					if (fieldValue != null && fieldValue.toString() != null
							&& !fieldValue.toString().trim().equals("") && time.equals(fieldValue.toString())) {
						sourceMap.put(fieldName, TimeUtil.convertEpochToDateTime(fieldValue));
					} else {
						sourceMap.put(fieldName, fieldValue);
					}
				}
			}
		}
	}

	private void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap) {
		setSourceMapFromFieldMap(sourceMap, fieldMap,null);
	}

	public Set<JSONObject> retriveIndexesAndWhereConditions(JSONObject jsonObject) {

		// Reads the fields block of each hit in a search response parsed as JSON, one entry per
		// distinct requiredIndex, whereCondition and bucketTime combination; JSONObject compares
		// as a map, so identical entries collapse in the HashSet.
		Set<JSONObject> uniqueIndexAndWhereSet = new HashSet<JSONObject>();
		
		try {
			
				logger.debug("Received MultiSearchResponse response..");

				JSONArray searchHits = (JSONArray)((JSONObject)jsonObject.get("hits")).get("hits");
				if (searchHits.size() > 0) {
					// Created once and reused for every hit; each hit's fields overwrite entries
					// by key.
					Map<String, DocumentField> documentFieldMap= new HashMap<String, DocumentField>();
					for (int i = 0; i < searchHits.size(); i++) {
						
						Map<String, DocumentField> fieldMap = (JSONObject)((JSONObject)searchHits.get(i)).get("fields"); // getFields.	
						for (Map.Entry<String, DocumentField> entry : fieldMap.entrySet()) {
							String key1 = entry.getKey();
							Object value = entry.getValue();
							// The JSON value is a JSONArray and serves directly as the
							// DocumentField's value list.
							documentField = new DocumentField(key1,(List<Object>)value);
							documentFieldMap.put(key1, documentField);	
							
						}
						
						// Placeholders come from fields whose names contain param, such as param0
						// holding host.
						Map<String, String> paramMap = getParamMap(documentFieldMap);

						if (documentFieldMap != null && documentFieldMap.size() > 0) {
							JSONObject obj = new JSONObject();
							if (documentFieldMap.get("requiredIndex") != null) {
								String requiredIndexValue = documentFieldMap.get("requiredIndex").getValue();
								obj.put("requiredIndex", requiredIndexValue);
							}

							if (documentFieldMap.get("whereCondition") != null) {
								String whereConditionValue = documentFieldMap.get("whereCondition").getValue();
								if (paramMap != null && paramMap.size() > 0) {
									for (Map.Entry<String, String> entry : paramMap.entrySet()) {
										String paramName = entry.getKey();
										String paramValue = entry.getValue();
										// Swaps placeholders for doc lookups: with param0=host,
										// param0.keyword == 'a' becomes doc['host.keyword'].value
										// == 'a', while a bare param0 becomes doc['host'].value.
										if (!whereConditionValue.contains(paramName + ".keyword")) {
											whereConditionValue = whereConditionValue.replace(paramName,"doc['" + paramValue + "'].value");
										} else {
											whereConditionValue = whereConditionValue.replace(paramName + ".keyword",
													"doc['" + paramValue + ".keyword" + "'].value");
										}
									}
								}
								obj.put("whereCondition", whereConditionValue);
							}
							if (documentFieldMap.get("bucketTime") != null && documentFieldMap.get("bucketTime").getValue() != null) {
								String startTime = documentFieldMap.get("bucketTime").getValue().toString();
								obj.put("bucketTime", startTime);
 
							}
							uniqueIndexAndWhereSet.add(obj);
						}
					}
				}
		} catch(ElasticsearchParseException e) {
			logger.error("Exception :",e);
		}
		catch (Exception e) {
			// Failures are logged and the entries gathered so far are returned.
			logger.error("Exception :",e);
		} 
		return uniqueIndexAndWhereSet;
	}
	
	private Map<String, String> getParamMap(Map<String, DocumentField> fieldMap){
		// Maps each field whose name contains param to the string form of its first value,
		// skipping null values.
		Map<String, String> paramMap = new HashMap<>();
		for (Map.Entry<String, DocumentField> entry : fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			if (entry.getValue() != null) {
				Object fieldValue = entry.getValue().getValue();
				if (fieldName.contains("param") && fieldValue != null) {
					paramMap.put(fieldName, fieldValue.toString());
				}
			}
		}
		return paramMap;
	}
}
