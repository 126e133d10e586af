package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.StatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is the post processor to process the Stats and earliest and latest query. It handles
 * different statistical functions on database of type Elastic Search.
 * 
 */

public class StatsRequestProcessor  extends QueryConstructProcessor{

	private static final NFLogger logger = NFLogManager.getLogger(StatsRequestProcessor.class);
	
	private List<StatsCondition> statsConditionList = new ArrayList<>();
	private boolean initOnce = true;
	private Map<String, String> aggsFunctionMap = new HashMap<>();
	
	/**
	 * Instantiates a new stats request processor.
	 * 
	 * @param queryObjectPart:
	 * 		    Contains the object of type stats object to process.
	 * @param ctx:
	 * 		    Query context.
	 * @param prev:
	 * 		    It will hold prev request object. 
	 */
	public StatsRequestProcessor(QueryObjectPart queryObjectPart,QueryCtx ctx,RequestChainBase prev) {
		statsConditionList =  (List<StatsCondition>)queryObjectPart.getQueryObject();	
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		super.init(queryObjectPart,ctx,prev);
	}

	@Override
	public void modifySearchRequestPerConstruct (SearchRequest searchRequest){
		super.modifySearchRequestPerConstructAggregation(searchRequest,
				true, // removeAggregation
				true,  // removeScriptedFields
				true   // removeSearchAfter
		);
		modifyRequest(searchRequest);
	}
	
	/**
	 * Configures the topHits aggregation to return the single document with the
	 * lowest or highest value of the stats column.
	 *
	 * @param statsCondition:
	 *            Holds the stats condition. it can be max, min, avg, count, sum etc.
	 * @param topHitsAggregationBuilder:
	 *            The topHits aggregation builder to configure.
	 * @return aggregation builder with topHits
	 */
	private AggregationBuilder topHitAggregationBuilder(StatsCondition statsCondition,
			TopHitsAggregationBuilder topHitsAggregationBuilder) {
		if (statsCondition.getStatsFunction().equalsIgnoreCase("min")) {
			topHitsAggregationBuilder.sort(SortBuilders.fieldSort(statsCondition.getStatsColumn()).order(SortOrder.ASC).unmappedType("boolean")).size(1);
		} else {
			topHitsAggregationBuilder.sort(SortBuilders.fieldSort(statsCondition.getStatsColumn()).order(SortOrder.DESC).unmappedType("boolean")).size(1);
		}
		return topHitsAggregationBuilder;
	}
	
	/**
	 * Modify request and adds the main logic to process the stats query.
	 * Updates the query with applicable stats function. Also it
	 * add aggregate function like avg,max,min or sumsq in the search query.
	 *
	 * @param request
	 *            Holds the search request.
	 */
	private void modifyRequest(SearchRequest request) {
		// Any aggregations left from earlier processors are cleared so that only the stats
		// aggregations built below are sent.
		SearchSourceUtil.removeAggregations(request.source());
		BoolQueryBuilder qb = (BoolQueryBuilder)request.source().query();
		// Normally only one hit is fetched, because the results come from aggregations.
		// addEarliestLastestInReq raises this to 10000 for earliest and latest.
		request.source().size(1);
		// Aggregation names are numbered from 1 ("stats_1", "topdocs_1", ...). The response
		// parsers rebuild these names as ind + 1 from the list index, so the numbering and the
		// list order must stay in step.
		int aggind = 1;
		boolean isSort = true;
		AggregationBuilder builder = null;
		AggregationBuilder builderByField = null;
		for (StatsCondition statsCondition : statsConditionList) {
			builder = null;
			builderByField = null;
			String statsFunction = statsCondition.getStatsFunction();
			// The first earliest or latest condition sets the sort and clears isSort, so later ones
			// keep that order.
			isSort = addEarliestLastestInReq(request, statsCondition, isSort);
			// The name must match "topdocs_" + (ind + 1) in the response parsers. It also collides
			// by design with the topHits built for minstr and maxstr, which use the same prefix
			// and index.
			TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("topdocs_" + aggind);		
			Method method = null;
		    try {
		    	if(aggsFunctionMap.get(statsFunction) != null){
		    		// Finds the static AggregationBuilders factory, such as min(String) or
		    		// extendedStats(String), that matches the function. If aggsFunctionMap has no
		    		// entry, method stays null and no reflective aggregation is built.
		    		method = AggregationBuilders.class.getMethod(aggsFunctionMap.get(statsFunction) , String.class );
		    	}
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
			if ( statsCondition.getStatsByColumn().size() ==0 && statsCondition.getSpan()==null ){
				builder = addingAggregationInReq( statsCondition, builder, aggind, method , "stats_");
				// minstr and maxstr already get a sorted topHits from addingAggregationInReq.
				// earliest and latest rely on the request sort instead. Only the other functions
				// get a separate topHits holding the document with the extreme value.
				if (!(statsCondition.getStatsFunction().equalsIgnoreCase("minstr")) &&
					!(statsCondition.getStatsFunction().equalsIgnoreCase("maxstr")) &&
					!(statsCondition.getStatsFunction().equalsIgnoreCase("earliest")) &&
					!(statsCondition.getStatsFunction().equalsIgnoreCase("latest"))) {
					request.source().aggregation(topHitAggregationBuilder(statsCondition, topHitsAggregationBuilder));
				}
			} else {
				int i = 0;
				AggregationBuilder builderRoot = null;
				if(aggsFunctionMap.get(statsFunction) != null) {
					List<String> byColumnList = statsCondition.getStatsByColumn();
					AggregationBuilder builderTemp = null;
					if ( !statsCondition.getStatsByColumn().isEmpty() ){
						for ( ; i < byColumnList.size(); i++) {
							if( i==0 ) {
								// Each grouping level returns at most 10000 term buckets. Values
								// past that are not included in the result.
								builder=AggregationBuilders.terms("stats_"+aggind).field(byColumnList.get(i)).size(10000);
								builderRoot = builder;
							}
							else {
								// Inner term levels are named by depth ("substats_1",
								// "substats_2", ...). The response walkers look up "substats_"
								// plus the level to go down the tree.
								builderTemp = AggregationBuilders.terms("substats_"+i).field(byColumnList.get(i)).size(10000);
								builder.subAggregation(builderTemp);
								builder = builderTemp;
							}
						}
						if (statsCondition.getSpan() != null) {
							// Names the date histogram after the count of term levels (for example
							// "substats_2" after two by-columns). i is then advanced so the level
							// numbering continues past it.
							builderTemp = AggregationBuilders.dateHistogram("substats_"+i).field("@timestamp").dateHistogramInterval(new DateHistogramInterval(statsCondition.getSpan()));
							builder.subAggregation(builderTemp);
							builder = builderTemp;
							i++;
						}
					} else {
						// With a span and no by-columns, the date histogram is the top-level
						// "stats_" aggregation. i starts at 1 because that histogram already
						// counts as one level.
						i=1;
						builder = AggregationBuilders.dateHistogram("stats_"+aggind).field("@timestamp").dateHistogramInterval(new DateHistogramInterval(statsCondition.getSpan()));
					}
				}
				if (builder != null){
					// The metric under the innermost bucket level is named "substats_" plus
					// aggind. parseStatsByResults reads it back as "substats_" + (ind + 1), so
					// aggind must stay one more than the condition's list index.
					builder = builder.subAggregation(addingAggregationInReq( statsCondition, builderByField, aggind, method , "substats_"));
					if (!(statsFunction.equalsIgnoreCase("earliest")) &&
							!(statsFunction.equalsIgnoreCase("latest")) &&
							!(statsFunction.equalsIgnoreCase("minstr")) &&
							!(statsFunction.equalsIgnoreCase("maxstr"))) {
						builder.subAggregation(topHitAggregationBuilder(statsCondition, topHitsAggregationBuilder));
					} else {
						System.out.println("No Supported function.");
					}
				} else {
					System.out.println("No Supported function.");
				}
				// Restores the outermost terms aggregation so the whole nested chain is attached
				// to the request. When only a span is given, builderRoot stays null and the date
				// histogram in builder is attached instead. For earliest and latest, builder is
				// the value left from the branch above.
				if( !(statsFunction.equals("earliest")) && !(statsFunction.equals("latest")) &&
					(statsCondition.getSpan()==null || statsCondition.getSpan() !=null && statsCondition.getStatsByColumn().size()!=0) ){
					builder = builderRoot;
				}
			}
			if(builder != null){
				request.source().aggregation(builder);
			}
			aggind++;
		}
		// Runs after the loop and only for the first condition: once the request is built,
		// "@timestamp" is appended to that condition's by-columns. The response parsers then treat
		// the date histogram as one more grouping level. The walker gives every condition of one
		// stats the same span and the same by-column list, so this reaches them all.
		if(statsConditionList.get(0).getSpan()!=null) {
			statsConditionList.get(0).getStatsByColumn().add("@timestamp");
		}
	}
	
	/**
	 * Adding stats functions in Request.
	 *
	 * @param statsCondition:
	 *            Holds the stats condition. it can be max, min, avg, count, sum etc.
	 * @param builder:
	 *            Holds aggregatuionBuilder for stats functon. 
	 * @param aggind:
	 *            Used to number the aggregation names.
	 * @param method:
	 * 			     It will be having method from AggregationBuilder.
	 * @param aggsID:
	 * 			     Holds the aggregation ID. 
	 */
	private AggregationBuilder addingAggregationInReq(StatsCondition statsCondition,AggregationBuilder builder, int aggind,Method method,String aggsID) {
		Object result = builder;
		// For maxstr and minstr, the value is the sort key of the single top document. This gives
		// a string extreme that numeric min and max aggregations cannot produce.
		if (statsCondition.getStatsFunction().equals("maxstr")) {
			result = AggregationBuilders.topHits("topdocs_" + aggind).size(1).sort(SortBuilders.fieldSort(statsCondition.getStatsColumn()).order(SortOrder.DESC).unmappedType("boolean"));	
		} else if(statsCondition.getStatsFunction().equals("minstr")) {
			result = AggregationBuilders.topHits("topdocs_" + aggind).size(1).sort(SortBuilders.fieldSort(statsCondition.getStatsColumn()).order(SortOrder.ASC).unmappedType("boolean"));
		} else if(statsCondition.getStatsFunction().equals("perc")) {
			/* numberOfSignificantValueDigits controls the precision of the percentile computation. The
			 * percent goes in as the float's decimal text, so the response key is the text read back. */
			result =AggregationBuilders.percentiles(aggsID+aggind).field(statsCondition.getStatsColumn())
				.percentiles(new double[]{Double.parseDouble(Float.toString(statsCondition.getStatsPercValue()))}).numberOfSignificantValueDigits(3);
		} else {
			try {
				if(method != null) {
					// Calls the static factory with the aggregation name and binds it to the stats
					// column. If the call fails, or method is null, the passed-in builder is
					// returned unchanged, and that may be null.
					result = ((ValuesSourceAggregationBuilder)method.invoke(null , aggsID+aggind)).field(statsCondition.getStatsColumn());
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return (AggregationBuilder) result;
	}

	/**
	 * Adding earliest and latest function in request.
	 *
	 * @param request
	 *            Holds the search request.
	 * @param statConditon:
	 *            Holds the stats condition. it can be earliest and latest.
	 * @param isSort:
	 *            It checks that sorting has done or not.
	 * @return false once the sort has been set, else isSort unchanged.
	 */
	private boolean addEarliestLastestInReq(SearchRequest request, StatsCondition statConditon,boolean isSort ) {
		// earliest and latest return raw documents rather than aggregation buckets, so up to 10000
		// hits are requested.
		if(statConditon.getStatsByColumn() != null && (statConditon.getStatsFunction().equals("earliest") || statConditon.getStatsFunction().equals("latest"))) { 
			request.source().size(10000);
		}
		if (statConditon.getStatsFunction().equals("earliest")) {
			if (isSort) {
				SearchSourceUtil.removeSorts(request.source());
				isSort = false;
				// The unmapped type lets indices that have no "@timestamp" mapping be sorted
				// without a shard failure.
				request.source().sort(SortBuilders.fieldSort("@timestamp").order(SortOrder.ASC).unmappedType("boolean"));
			}
		} else if (statConditon.getStatsFunction().equals("latest")) {
			if (isSort) {
				SearchSourceUtil.removeSorts(request.source());
				isSort = false;
				request.source().sort(SortBuilders.fieldSort("@timestamp").order(SortOrder.DESC).unmappedType("boolean"));
			}
		}
		return isSort;
	}

	/**
	 * Set the source map from field map.
	 *
	 * @param sourceMap
	 *            The map that receives the field values.
	 * @param fieldMap
	 *            Holds the mapping of field of index.
	 * @param timestamp
	 * 	          It holds the time value.   
	 */
	public void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap , Object timestamp , boolean isValidTypeAndFieldSet , String type) {
		String time = "";
		DocumentField timestampField = fieldMap.get("@timestamp");
		if (timestampField != null) {
			List<Object> timeArray = timestampField.getValues();
			if (timeArray.size() > 0)
			{
				time = timeArray.get(0).toString();
			}
		}
		else if(timestamp != null) {
			time = timestamp.toString();
		}
		else if (sourceMap.get("@timestamp") != null) {
			// This fallback needs "@timestamp" in sourceMap. If neither the field map nor the
			// argument gives a time and sourceMap lacks it, time stays empty.
			time = Long.toString(TimeUtil.convertDateToEpoch(sourceMap.get("@timestamp").toString()));
		}
		for(Map.Entry<String, DocumentField> entry: fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			if(entry.getValue() != null) {
				Object fieldValue = entry.getValue().getValue();
				if (!fieldName.equals("@timestamp") && !fieldName.equals("timestamp")) {
					// A field whose value equals the document timestamp is treated as an epoch
					// value and rendered as a local date-time string. All other values only have
					// decimals trimmed.
					if(fieldValue != null && fieldValue.toString()!=null && !fieldValue.toString().trim().equals("") && time.equals(fieldValue.toString())) {
						sourceMap.put(fieldName, TimeUtil.convertEpochToDateTimeSystemTZone(fieldValue, "yyyy-MM-dd HH:mm:ss.SSS"));
					}
					else {
						if( fieldValue != null ) {
							String val = fieldValue.toString();
							fieldValue = RequestProcessorUtil.truncateDecimalValues(fieldValue , val);
						}
						sourceMap.put(fieldName, fieldValue);
					}
				}
			}
		}
	}
	
	/**
	 * Check and replace alias.
	 *
	 * @param aliasHm
	 *            Holds the stats function alias value.
	 * @param sourceMap
	 *            Holds the original mapping of all columns.
	 */
	private void checkAndReplaceAlias (HashMap<String, String> aliasHm , Map<String, Object> sourceMap) {
		aliasHm.forEach((key, value) -> {
			Object val = checkAndGetValue(key, sourceMap);
			// A plain column is renamed to its alias, and "@timestamp" is also converted to a
			// date-time. For a dotted column the top-level parent object is removed, and the
			// nested value is stored under the alias.
			if (!key.contains(".")) {
				if (!key.equals("@timestamp")) {
					sourceMap.remove(key);
					sourceMap.put(value, val);
				} else {
					sourceMap.put(value, TimeUtil.convertToDateTime(val));
				}
			} else {
				String splitKey = key.split("[.]")[0];
				sourceMap.remove(splitKey);
				sourceMap.put(value, val);
			}

		});
	}
	
	/**
	 * Check and get value according to column name.
	 *
	 * @param col
	 *            column name
	 * @param sourceMap
	 *            mapping of all columns of request
	 * @return value
	 */
	private Object checkAndGetValue(String col, Map<String, Object> sourceMap) {
		if ((sourceMap.containsKey(col)) || (col.contains("."))) {
			try {
				if (col.contains(".")) {// nested column: walk the dotted path through the JSON
					String[] colArray = col.split("[.]");
					JSONObject json = new JSONObject(sourceMap);
					Object value = json;
					for (int i = 0; i < colArray.length && value !=null; i++) {
						try {
							if (value instanceof JSONObject) {
								value = ((JSONObject) value).get(colArray[i]);
							} else if (value instanceof JSONArray) {
								// Inside an array, the element is picked by path depth i, not by a
								// number in the path. For example, for "a.b" with "a" an array,
								// element 1 is read.
								value = ((JSONArray) value).getString(i);
							}
						} catch (JSONException e) {
							logger.error("NO value found along the key in  the stats ", e);
							value = null;
						}
					}
					return value;

				} else {// plain column
					return sourceMap.get(col);
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Gets the nFHit and returns type of hit.
	 *
	 * @param hit
	 *            the hit instance for modification
	 * @return The type of hit.
	 */
	private String getRequiredType(NFHit hit) {
		return hit.getType();
	}
	
	private void truncateStatsAggregationValues(String fieldName , Map<String , Object> sourceMap , org.json.simple.JSONObject jsonObj ) {
		Object fieldValueObject = jsonObj.get(fieldName);
		String val = fieldValueObject.toString();
		fieldValueObject = RequestProcessorUtil.truncateDecimalValues(fieldValueObject,val);
		sourceMap.put(fieldName, fieldValueObject);
	}

	/**
	 * If extendedstats function is applicable in stats query.
	 *
	 * @param jsonObject
	 *            Holds the result of aggregation stats stats_i.
	 * @param statCondition:
	 *            Holds the stats condition. it can be min, max, avg, count, sum etc.
	 * @param limit
	 *            Holds the limit for fetching result for num of stats
	 *            applicable.
	 * @param uniqKey:
	 *            Used to concat unique values of group by columns.
	 * @param topHitsMap:
	 *            Used to hold data of each column in the same row.
	 * @param ind
	 * 	          It is used for getting values of topHits. 	  
	 */
	private void parseExtendStatsByResults(org.json.simple.JSONObject jsonObject, StatsCondition statCondition, int limit,
			String[] uniqKey , List<Map<String,Object>> topHitsMap , int ind) {
		// Recurses one grouping level deeper while levels remain. uniqKey[limit - 1] records this
		// bucket's key for that level.
		if (limit < statCondition.getStatsByColumn().size()) {
			try {
				org.json.simple.JSONArray jsonArray = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) jsonObject
						.get("substats_"+limit)).get("buckets");
				if (jsonArray != null) {
					uniqKey[limit - 1] = jsonObject.get("key").toString();
				
				for (int k = 0; k < jsonArray.size(); k++) {
						parseExtendStatsByResults((org.json.simple.JSONObject) jsonArray.get(k), statCondition, limit + 1,uniqKey, topHitsMap, ind);
				}
				}
			} catch (Exception e) {
				logger.error("Exception :", e);
			}
		}
		// Leaf level: one output row per bucket. The "visited" mark stops the same bucket from
		// giving two rows when it is reached again from the outer loop.
		if (limit == statCondition.getStatsByColumn().size()) {
			org.json.simple.JSONObject jsonObj;
			boolean flag;
			jsonObj = jsonObject;
			flag = (Boolean) jsonObj.get("visited") != null ? true : false;
			if (!flag) {
				Map<String, Object> newSourceMap = new HashMap<String, Object>();
				// Assumes the leaf bucket holds at least one top hit. An empty hits array throws
				// here, and the error is logged by the caller's handler for this level.
				org.json.simple.JSONObject statHits = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) ((org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObj
						.get("topdocs_" + (ind + 1))).get("hits")).get("hits")).get(0)).get("_source");
				
				for(Object key : statHits.keySet()) {
		   		    String keyStr = (String)key;
		   		    Object keyvalue = statHits.get(keyStr);
		   		    newSourceMap.put(keyStr, keyvalue);
				}
				
				if(statCondition.getStatsAlias()==null) {
					if(statCondition.getStatsFunction().equals("stdev")) {
						Object stdevUpperBound =((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation_bounds")).get("upper");
						Object stdevLowerBound = ((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation_bounds")).get("lower");
						newSourceMap.put("std_deviation_"+statCondition.getStatsColumn(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation"));
						newSourceMap.put("std_deviation_bounds_upper_"+statCondition.getStatsColumn(), stdevUpperBound);
						newSourceMap.put("std_deviation_bounds_lower_"+statCondition.getStatsColumn(), stdevLowerBound);
					}
					else if(statCondition.getStatsFunction().equals("var")) {
						newSourceMap.put("variance_"+statCondition.getStatsColumn(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("variance"));
					}
					else if(statCondition.getStatsFunction().equals("sumsq")) {
						newSourceMap.put("sum_of_squares_"+statCondition.getStatsColumn(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("sum_of_squares"));
					}
				}
				else {
					if(statCondition.getStatsFunction().equals("stdev")) {
						Object stdevUpperBound =((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation_bounds")).get("upper");
						Object stdevLowerBound = ((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation_bounds")).get("lower");
						newSourceMap.put(statCondition.getStatsAlias(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("std_deviation"));
						// With an alias, the bound keys have no underscore before the column name.
						// Without an alias they do ("std_deviation_bounds_upper_").
						newSourceMap.put("std_deviation_bounds_upper"+statCondition.getStatsColumn(), stdevUpperBound);
						newSourceMap.put("std_deviation_bounds_lower"+statCondition.getStatsColumn(), stdevLowerBound);
					}
					else if(statCondition.getStatsFunction().equals("var")) {
						newSourceMap.put(statCondition.getStatsAlias(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("variance"));
					}
					else if(statCondition.getStatsFunction().equals("sumsq")) {
						newSourceMap.put(statCondition.getStatsAlias(),((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("sum_of_squares"));
					}
				}
				topHitsMap.add(newSourceMap);
				jsonObj.put("visited", true);
			}
		}
	}
	
	/**
	 * Parse the stats result as per the stats condition applied.
	 *
	 * @param jsonObject
	 *            Holds the result of aggregation stats_i
	 * @param statCondition:
	 *            Holds the stats condition. it can be min, max, avg, count, sum etc.
	 * @param limit
	 *            Used to or applied to fetch all the data applicable at given position
	 *            and the row holds the data of multiple columns.
	 * @param uniqKey:
	 *            Used to set the unique value to hold all the column value of
	 *            same position.
	 * @param dataType:
	 * 			    Holds the datatype of uniqKey.
	 * @param topHitsMap:
	 *            Used to hold data of each column in the same row.
	 * @param ind
	 * 	          It is used for getting values of topHits. 	          
	 */
	private void parseStatsByResults(org.json.simple.JSONObject jsonObject, StatsCondition statCondition, int limit,
			String[] uniqKey, String[] dataType, List<Map<String,Object>> topHitsMap , int ind) {
		
		if (limit < statCondition.getStatsByColumn().size()) {
			try {
				org.json.simple.JSONArray jsonArray = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) jsonObject
						.get("substats_"+limit)).get("buckets");
				if (jsonArray != null) {
					uniqKey[limit - 1] = jsonObject.get("key").toString();
					dataType[limit - 1] = jsonObject.get("key").getClass().getName();
				
				for (int k = 0; k < jsonArray.size(); k++) {
					parseStatsByResults((org.json.simple.JSONObject) jsonArray.get(k), statCondition, limit + 1, uniqKey, dataType, topHitsMap, ind);
				}
				}
			} catch (Exception e) {
				logger.error("Exception :", e);
			}
		}
		if (limit == statCondition.getStatsByColumn().size()) {
			org.json.simple.JSONObject jsonObj;
			boolean flag;
			jsonObj = jsonObject;
			flag = (Boolean) jsonObj.get("visited") != null ? true : false;
			if (!flag) {
				Map<String, Object> newSourceMap = new HashMap<String, Object>();
				if(statCondition.getStatsFunction().equals("minstr") || statCondition.getStatsFunction().equals("maxstr")) {
					org.json.simple.JSONArray jArray = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObj
							.get("topdocs_" + (ind + 1))).get("hits")).get("hits");
					if(!jArray.isEmpty()) {
						org.json.simple.JSONObject statHits = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) jArray.get(0)).get("_source");
						for(Object key : statHits.keySet()) {
				   		    String keyStr = (String)key;
				   		    Object keyvalue = statHits.get(keyStr);
				   		    newSourceMap.put(keyStr, keyvalue);
						}
						String field = statCondition.getStatsColumn();
						if (statCondition.getStatsColumn().contains(".keyword")) {
							field = field.split(".keyword")[0];
						}
						// The string extreme is taken from the sort value of the top hit, not from
						// _source.
						org.json.simple.JSONArray sortValues = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObj.get("topdocs_" + (ind + 1))).get("hits")).get("hits")).get(0)).get("sort");
						Object sortValue = sortValues.get(0);
						if (statCondition.getStatsAlias() == null) {
							newSourceMap.put(statCondition.getStatsFunction() + "_" + field, sortValue);
						} else {
							newSourceMap.put(statCondition.getStatsAlias(), sortValue);
						}
					}
				}
				else {
					org.json.simple.JSONArray jarray = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObj
							.get("topdocs_" + (ind + 1))).get("hits")).get("hits");
					if(!jarray.isEmpty()) {
						org.json.simple.JSONObject statHits = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) jarray.get(0)).get("_source");
						for(Object key : statHits.keySet()) {
							String keyStr = (String)key;
							Object keyvalue = statHits.get(keyStr);
							newSourceMap.put(keyStr, keyvalue);
						}
						if(statCondition.getStatsFunction().equals("perc")) {
							if(statCondition.getStatsAlias() == null) {
								// The percentile value is looked up by the float's string form.
								// For example, perc 95 is read from values["95.0"].
								newSourceMap.put(statCondition.getStatsFunction()+"_"+statCondition.getStatsColumn()+"_"+statCondition.getStatsPercValue(), ((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("values")).get(Float.toString(statCondition.getStatsPercValue())));
							}
							else {
								newSourceMap.put(statCondition.getStatsAlias(), ((org.json.simple.JSONObject)((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("values")).get(Float.toString(statCondition.getStatsPercValue())));
							}
						} else {
							Object value = ((org.json.simple.JSONObject) jsonObj.get("substats_" + (ind + 1))).get("value");
							if(statCondition.getStatsAlias()==null) {
								newSourceMap.put(statCondition.getStatsFunction()+"_"+statCondition.getStatsColumn(), value);
							}
							else {
								newSourceMap.put(statCondition.getStatsAlias(), value);
							}
						}
					}
				}
				topHitsMap.add(newSourceMap);
				jsonObj.put("visited", true);
			}
		}
	}
	
	/**
	 * Parse the stats result as per the stats condition applied.
	 *
	 * @param jsonObject
	 *            Holds the result of aggregation stats_i
	 * @param hit
	 * 		      Holds the information for data of each Hit.       
	 */
	private void ingestToStatsQueryTempIndex(org.json.simple.JSONObject jsonObject , NFHit hit ) {
		logger.info("processing doc ingestion for Stats Query...");
		// Only the first condition decides the mode. If it is earliest or latest, every condition
		// is handled as raw-document output.
		if(statsConditionList.get(0).getStatsFunction().equals("earliest") 
		|| statsConditionList.get(0).getStatsFunction().equals("latest")) {
			statsConditionList.get(0).getStatsAlias();
			List<String> statsByColumn = statsConditionList.get(0).getStatsByColumn();
			HashSet<String> uniq = new HashSet<String>();
			HashMap<String, String> aliasHm = new HashMap<String, String>();
			for(int ind = 0; ind < statsConditionList.size(); ind++) {
				if (statsConditionList.get(ind).getStatsAlias() != null) {
					aliasHm.put(statsConditionList.get(ind).getStatsColumn(),statsConditionList.get(ind).getStatsAlias());
				}
			}
			org.json.simple.JSONArray hits = (org.json.simple.JSONArray) (((org.json.simple.JSONObject) jsonObject.get("hits"))
					.get("hits"));
			for (int i = 0; i < hits.size(); i++) {
				String type = getRequiredType(hit);
				Map<String, Object> newSourceMap = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) hits.get(i)).get("_source");
				Map<String, DocumentField> fieldMap = hit.getFieldMap();
				if(fieldMap != null && fieldMap.size()>0) {
					if(newSourceMap==null){
						newSourceMap = new HashMap<String, Object>();
					}
					setSourceMapFromFieldMap(newSourceMap, fieldMap, null, false, type);
				}
				String colKey = ""; 
				int sz = statsByColumn.size();
				Object flag = 1;
				int mismatchCount = 0;
				// Always true, because a size is never negative. mismatchCount ends at -1 only
				// when every stats column is missing from the document, and such documents are
				// dropped below.
				if (sz >= 0) {
					int count = 0;
					List<String> columnList = new ArrayList<String>();
					for(int j = 0 ; j < statsConditionList.size(); j++) {
						columnList.add(statsConditionList.get(j).getStatsColumn());
					}
					for (String col : columnList) {
						Object val = checkAndGetValue(col, newSourceMap);
						if (val == null) {
							count++;
							mismatchCount = count;
						}
					}
					if (mismatchCount == columnList.size()) {
						mismatchCount = -1;
					}
				}
				// Builds the dedup key by joining the by-column values with no separator, so
				// ("ab","c") and ("a","bc") collide. A missing by-column stops the loop and
				// excludes the row.
				for (String col : statsByColumn) {
					Object val = checkAndGetValue(col, newSourceMap);
					flag = val;
					if (flag == null) {
						break;
					} else {
						if (val != null) {
							colKey += val.toString();
						}
					}
				}
				
				// Keeps only the first document for each by-column combination. Because of the
				// sort set earlier, that is the earliest or latest one.
				if (!uniq.contains(colKey)) {
					if (aliasHm.size() != 0) {
						checkAndReplaceAlias(aliasHm, newSourceMap);
					}
					uniq.add(colKey);
					if (flag != null ) {
						if(sz >= 0){
							if(mismatchCount != -1) {
								hit.addNfHitSourceMapList(newSourceMap);
							}
						}
					}
				}
			}
			uniq.clear();
		}
		else {
		try {
			if (jsonObject != null) {
				List<Map<String,Object>> topHitsMap = new ArrayList<Map<String,Object>>();
				for(int ind = 0; ind < statsConditionList.size(); ind++) {
					Map<String, Object> sourceMap  = new HashMap<>();
					StatsCondition statCondition = statsConditionList.get(ind);
					String statsFunction = statCondition.getStatsFunction();
					String statsColumn = statCondition.getStatsColumn();
					String statsAlias = statCondition.getStatsAlias();
					List<String> statsByColumn = statsConditionList.get(ind).getStatsByColumn();
					float statsPercValue  = statCondition.getStatsPercValue();
					// earliest and latest build no aggregation, so there is nothing of theirs to parse.
					if (statsFunction.equals("earliest") || statsFunction.equals("latest")) {
						continue;
					}
					if(statsByColumn.size() == 0 && statCondition.getSpan()==null){	
						org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject)((org.json.simple.JSONObject)jsonObject.get("aggregations")).get("stats_" + (ind + 1));
						// Assumes the top-level topHits returned at least one document. An empty
						// index makes get(0) throw, and the error is only logged by the outer
						// handler.
						org.json.simple.JSONObject statHits = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) ((org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObject.get("aggregations")).get(
								"topdocs_" + (ind + 1))).get("hits")).get("hits")).get(0)).get("_source");
						for(Object key : statHits.keySet()) {
				   		    String keyStr = (String)key;
				   		    Object keyvalue = statHits.get(keyStr);
				   		    sourceMap.put(keyStr, keyvalue);
						}
						if (statsFunction.equalsIgnoreCase("perc")) {
							Object jsonObjPerc = ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObject.get("aggregations")).get("stats_" + (ind + 1))).get("values")).get(Float.toString(statsPercValue));
							if ((statsAlias) == null) {
								sourceMap.put((statsFunction) + "_" + statsColumn + "_" + statsPercValue, RequestProcessorUtil.truncateDecimalValues(jsonObjPerc,jsonObjPerc.toString()));
							} else {
								sourceMap.put((statsAlias), RequestProcessorUtil.truncateDecimalValues(jsonObjPerc,jsonObjPerc.toString()));
							}
						} 
						else if (statsFunction.equals("maxstr") || statsFunction.equals("minstr")) {
							if (statsColumn.contains(".keyword")) {
								statsColumn = statsColumn.split(".keyword")[0];
							}
							org.json.simple.JSONArray sortValues = (org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONArray) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) ((org.json.simple.JSONObject)jsonObject.get("aggregations"))
									.get("topdocs_" + (ind + 1))).get("hits")).get("hits")).get(0)).get("sort");
							if (statsAlias == null) {
									sourceMap.put(statsFunction + "_" + statsColumn, sortValues.get(0));
							} else {
									sourceMap.put((statsAlias), sortValues.get(0));
							}
						} 
						else {
							// Throws if statsFunction has no aggsFunctionMap entry. This map is
							// only filled the first time execute runs.
							if(aggsFunctionMap.get(statsFunction).equalsIgnoreCase("extendedStats")) {
								if (statsAlias == null) {
									if(statsFunction.equals("stdev")) {
										truncateStatsAggregationValues("std_deviation", sourceMap, jsonObj);
									}
									else if(statsFunction.equals("var")){
										truncateStatsAggregationValues("variance", sourceMap, jsonObj);
									}
									else if(statsFunction.equals("sumsq")){
										truncateStatsAggregationValues("sum_of_squares", sourceMap, jsonObj);
									}
								} else {
									Object fieldValue = null;
									if(statsFunction.equals("stdev")) {
										fieldValue = RequestProcessorUtil.truncateDecimalValues(jsonObj.get("std_deviation"),jsonObj.get("std_deviation").toString());
									}
									else if(statsFunction.equals("var")){
										fieldValue = RequestProcessorUtil.truncateDecimalValues(jsonObj.get("variance"),jsonObj.get("variance").toString());
									}
									else if(statsFunction.equals("sumsq")){
										fieldValue = RequestProcessorUtil.truncateDecimalValues(jsonObj.get("sum_of_squares"),jsonObj.get("sum_of_squares").toString());
									}
									sourceMap.put(statsAlias, fieldValue);
								}
							} else if(aggsFunctionMap.get(statsFunction).equalsIgnoreCase("stats")) {
								sourceMap.put("avg_"+statsColumn, RequestProcessorUtil.truncateDecimalValues(jsonObj.get("avg"),jsonObj.get("avg").toString()));
								sourceMap.put("count_"+statsColumn, RequestProcessorUtil.truncateDecimalValues(jsonObj.get("count"),jsonObj.get("count").toString()));
								sourceMap.put("min_"+statsColumn, RequestProcessorUtil.truncateDecimalValues(jsonObj.get("min"),jsonObj.get("min").toString()));
								sourceMap.put("max_"+statsColumn, RequestProcessorUtil.truncateDecimalValues(jsonObj.get("max"),jsonObj.get("max").toString()));
								sourceMap.put("sum_"+statsColumn, RequestProcessorUtil.truncateDecimalValues(jsonObj.get("sum"),jsonObj.get("sum").toString()));
							} else {
								Object value = ((org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObject.get("aggregations")).get("stats_" + (ind + 1))).get("value");
								value = RequestProcessorUtil.truncateDecimalValues(value , value.toString());
								if(statsAlias == null) {
									sourceMap.put(statsFunction + "_" + statsColumn, value);
								}
								else {
									sourceMap.put(statsAlias, value);
								}
							}
						}
						topHitsMap.add(sourceMap);
						
					} else {
						if (jsonObject != null && jsonObject.get("aggregations") != null) {
							org.json.simple.JSONObject levelAggregation = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) jsonObject
									.get("aggregations")).get("stats_" + (ind + 1));
							ArrayList<org.json.simple.JSONObject> arrayList = new ArrayList<org.json.simple.JSONObject>();
							arrayList.add(levelAggregation);
							String[] uniqKey = new String[statCondition.getStatsByColumn().size()];
							String[] dataType = new String[statCondition.getStatsByColumn().size()];
							int i;
							// Walks down the first bucket of each level to collect the nested
							// aggregation objects, one per grouping level. uniqKey is seeded from
							// those first buckets.
							for (i = 1; i < statCondition.getStatsByColumn().size(); i++) {
								uniqKey[i - 1] = ((org.json.simple.JSONObject) (((org.json.simple.JSONArray) levelAggregation.get("buckets")).get(0))).get("key").toString();
								dataType[i - 1] = ((org.json.simple.JSONObject) (((org.json.simple.JSONArray) levelAggregation.get("buckets")).get(0))).get("key").getClass().getName();
								levelAggregation = (org.json.simple.JSONObject) ((org.json.simple.JSONObject) (((org.json.simple.JSONArray) levelAggregation.get("buckets")).get(0)))
										.get("substats_" + i);
								if (levelAggregation != null) {
									arrayList.add(levelAggregation);
								}
							}

							// Parses from the deepest level up. Leaf rows are produced first and
							// marked "visited", so outer passes that reach the same buckets do not
							// add them twice.
							for (i = arrayList.size() - 1; i >= 0; i--) {
								org.json.simple.JSONArray buckets = (org.json.simple.JSONArray) arrayList.get(i).get("buckets");
								for (int j = 0; j < buckets.size(); j++) {
									if(aggsFunctionMap.get(statsFunction).equalsIgnoreCase("extendedStats")) {
										parseExtendStatsByResults((org.json.simple.JSONObject) buckets.get(j), statCondition, i + 1, uniqKey, topHitsMap, ind);
									}
									else {
										parseStatsByResults((org.json.simple.JSONObject) buckets.get(j), statCondition, i+1, uniqKey, dataType, topHitsMap, ind);
									}
								}
								arrayList.get(i).put("visited", true);
							}
						}
					}		
				}
				if(topHitsMap.size()!=0) {
					hit.addNfHitSourceMapList(topHitsMap);
				}
			}

		} catch (Exception e) {
			logger.error("error in getting response stats Exception: "+e.getMessage());
		}
		}
	}
	
	@Override
	public int execute (SearchRequest request, NodeClient client) {
		List<SortBuilder<?>> sbl = null;
		// Runs once per processor instance. Existing sorts are stripped except those on
		// "@timestamp", the function map is filled, and the next processor is told to search only
		// the last index.
		if( initOnce ) {
			initOnce = false;
			sbl = request.source().sorts();
			SearchSourceUtil.removeSorts(request.source());
			// Must run before modifyRequest uses aggsFunctionMap. An empty map leaves method null
			// and skips the grouped branch.
			addingStatsFunctioninMap();
			for(SortBuilder<?> sb : sbl) {
				if (sb.toString().contains("@timestamp")) {
					request.source().sort(sb);
				}
			}
			InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null , this.getConstructName(), null);
			searchipr.addAttr("SearchOnIndices", "LASTINDEX");
			sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
					
		}
		return super.execute(request, client);
		
	}
	
	/**
	 * To adding supporting stats function in map.
	 *
	*/
	private void addingStatsFunctioninMap() {
		aggsFunctionMap.put("min" , "min");
		aggsFunctionMap.put("max" , "max");
		aggsFunctionMap.put("avg" , "avg");
		aggsFunctionMap.put("count" , "count");
		aggsFunctionMap.put("sum" , "sum");
		aggsFunctionMap.put("distinct_count" , "cardinality");
		aggsFunctionMap.put("stdev" , "extendedStats");
		aggsFunctionMap.put("sumsq" , "extendedStats");
		aggsFunctionMap.put("var" , "extendedStats");
		aggsFunctionMap.put("all" , "stats");
		aggsFunctionMap.put("perc" , "percentiles");
		aggsFunctionMap.put("maxstr", "max");
		aggsFunctionMap.put("minstr", "min");
	}
	
	@Override
	public void preProcessAllHits() {
		
	}

	@Override
	public void postProcessAllHits() {
		count = 0;
		// Unless a join size was registered, ask the next processor to raise the result size
			if(registeredCapAttrMap.get("Size")==null || registeredCapAttrMap.get("Size").get("Modify_Join_Size")==null) {
				InterProcessorRequest ipr = new InterProcessorRequest("Size", null , this.getConstructName(), null);
				// Asks the next processor for up to 1000000 results so that stats rows are not cut
				// off by the default size.
				ipr.addAttr("Modify_Size", String.valueOf(1000000));
				sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
			}
	}
	
	@Override
	public NFHit processHit(NFHit hit, String index, String type,
			Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap ) {
		hit.setNfHitFlag(true);
		
    	// The whole parsed response is processed again for each hit. The output rows are attached
    	// to that hit.
    	ingestToStatsQueryTempIndex( this.getParsedMultiSearchResponse() ,hit) ;
		count++ ;
		return hit;
	}
	
	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
		super.QCPIngestDataFromPipeline(request, client);
	}
	
}
