/*
 * Turns docstats conditions into Elasticsearch aggregations and then joins the aggregated values
 * back onto the individual hits. The constructor takes the condition list, and execute sends a
 * one-time Search_index request to the following processors. modifySearchRequestPerConstruct
 * replaces any configured aggregations with one aggregation per condition, named stats_N.
 * preProcessAllHits parses the response into statsMap, keyed by the by-column values. processHit
 * then merges the matching entry into each hit or drops the hit, and postProcessAllHits passes the
 * total hit count on as a Size request when no size is registered.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.StatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DocStatsRequestProcessor extends  QueryConstructProcessor  {

	private static final NFLogger logger = NFLogManager.getLogger(DocStatsRequestProcessor.class);
	
	/**
	 * One entry per docstats condition. The position of a condition plus one is the N of its
	 * stats_N aggregation, both when building the request and when reading the response.
	 */
	private List<StatsCondition> statsConditionList= new ArrayList<StatsCondition>();
	/**
	 * Keyed by the bracketed by-column values, such as "[web1, alice]". It stays empty until
	 * preProcessAllHits fills it, and while it is empty processHit drops every hit.
	 */
	private Map<String,JSONObject> statsMap= new HashMap<String,JSONObject>(); 
	/**
	 * Guards execute so that the Search_index request is sent only on the first call for this
	 * instance.
	 */
	private boolean initOnce=true;
	public DocStatsRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx,QueryConstructProcessor prev) {
		statsConditionList = (List<StatsCondition>)queryObjectPart.getQueryObject();
		// Both config entries are written before super.init runs, so they are already in place
		// during initialisation.
		config.put(ConfigProp.SEARCH_INDEX,SearchIndexType.ALL);
		config.put(ConfigProp.INPUT_STREAM_TYPE,InputStreamType.ESINDEX);
		super.init(queryObjectPart, ctx,prev);
	}
	
	/**
	 *Sends a one-time Search_index request asking the following processors to search on the last index.
	 */
	@Override
	public int execute(SearchRequest searchRequestParam, NodeClient clientParam){
		// Clearing the flag before sending means later calls skip straight to super.execute.
		if(initOnce)
		{
			initOnce=false;
			// SearchOnIndices=LASTINDEX goes only to processors after this one in the chain.
			InterProcessorRequest searchipr=new InterProcessorRequest("Search_index", null, this.getConstructName(), null);
			searchipr.addAttr("SearchOnIndices", "LASTINDEX");
			sendInterProcessorRequest(searchipr,InterProcessorRequest.Where.AFTERINCHAIN);
		}
		return super.execute(searchRequestParam, clientParam);
	}
	
	/**
	 *Modify elastic search Query based on the docstats conditions: one aggregation per condition,
	 *bucketed by the by-columns and/or span, with the stats function as innermost sub aggregation.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void modifySearchRequestPerConstruct(SearchRequest searchRequestParam)  {
		super.modifySearchRequestPerConstructAggregation(searchRequestParam,true,true,true);
		// With no registered Size capability, the source size is raised to 1000000 so that the hit
		// list is not cut to the default size.
		if(registeredCapAttrMap.get("Size")==null)
		{
			searchRequestParam.source().size(1000000);
		}
		
		//Remove configured other aggregations
		SearchSourceUtil.removeAggregations(searchRequestParam.source());
		// Starts at 1 and is incremented for every condition, including earliest and latest, which
		// build nothing. This keeps stats_N aligned with the condition index that
		// getDocstatsAggregationMap uses.
		int aggind=1;
		AggregationBuilder builder = null;
		ArrayList<String> includes = new ArrayList<String>();
		
		for(StatsCondition statsCondition: statsConditionList)
		{
			builder=null;
			AggregationBuilder builderTemp = null;
			AggregationBuilder builderRoot = null;
			String statsFunction=statsCondition.getStatsFunction();
			if(statsFunction.equals("earliest") || statsFunction.equals("latest"))
			{
			}
			else
			{
				List<String> byColumnList=statsCondition.getStatsByColumn();
				int i=0;
				// With no span, the by-columns form a chain of terms aggregations. For example, by
				// [host, user] gives stats_1(host) > substats_1(user), and the metric becomes
				// substats_2. With no by-columns, builder stays null and nothing is added for this
				// condition.
				if(statsCondition.getSpan()==null)
				{
					for(;i<byColumnList.size();i++){
						if(i==0){
							builder = AggregationBuilders.terms("stats_" + aggind).field(byColumnList.get(i)).size(10000);
							builderRoot = builder;
						} else {
							builderTemp = AggregationBuilders.terms("substats_" + i).field(byColumnList.get(i)).size(10000);
							builder.subAggregation(builderTemp);
							builder=builderTemp;
						}
					}
				}
				else if(statsCondition.getSpan() != null && statsCondition.getStatsByColumn().size()==0)
				{
					// With only a span, the date histogram on @timestamp is itself the root
					// stats_N. i is set to 1 so that the metric is named substats_1.
					i=1;
					builder = AggregationBuilders.dateHistogram("stats_"+aggind).field("@timestamp").dateHistogramInterval(new DateHistogramInterval(statsCondition.getSpan()));
				}
				else 
				{
					for(;i<byColumnList.size();i++){
						if(i==0){
							builder = AggregationBuilders.terms("stats_" + aggind).field(byColumnList.get(i)).size(10000);
							builderRoot = builder;
						} else {
							builderTemp = AggregationBuilders.terms("substats_" + i).field(byColumnList.get(i)).size(10000);
							builder.subAggregation(builderTemp);
							builder=builderTemp;
						}
					}
					// The histogram goes under the deepest terms level and is named substats_i,
					// and the metric follows as substats_(i+1). For example, by [host] with a span
					// gives stats_1(host) > substats_1(histogram) > substats_2(metric).
					builderTemp = AggregationBuilders.dateHistogram("substats_"+i).field("@timestamp").dateHistogramInterval(new DateHistogramInterval(statsCondition.getSpan()));
					if(builder != null)
					builder.subAggregation(builderTemp);
					builder=builderTemp;
					i++;
				}
				
				// The metric is always named substats_ followed by the current depth i, and the
				// response parser looks it up under that same name.
				if(builder != null)
				{
					if(statsFunction.equals("sum"))
					{
						builder.subAggregation(AggregationBuilders.sum("substats_"+i).field(statsCondition.getStatsColumn()));				
					}
					else if(statsFunction.equals("avg"))
					{
						builder.subAggregation(AggregationBuilders.avg("substats_"+i).field(statsCondition.getStatsColumn()));
					}				
					else if(statsFunction.equals("min"))
					{
						builder.subAggregation(AggregationBuilders.min("substats_"+i).field(statsCondition.getStatsColumn()));
					}				
					else if(statsFunction.equals("max"))
					{
						builder.subAggregation(AggregationBuilders.max("substats_"+i).field(statsCondition.getStatsColumn()));				
					}
					else if(statsFunction.equals("distinct_count"))
					{
						builder.subAggregation(AggregationBuilders.cardinality("substats_"+i).field(statsCondition.getStatsColumn()));				
					}
					else if(statsFunction.equals("count"))
					{
						builder.subAggregation(AggregationBuilders.count("substats_"+i).field(statsCondition.getStatsColumn()));				
					}
					else if(statsFunction.equals("maxstr"))
					{
						// maxstr and minstr keep a single top hit sorted on the column. Its sort
						// value is later read as the result.
						builder.subAggregation(AggregationBuilders.topHits("substats_"+i).size(1).sort(statsCondition.getStatsColumn(),SortOrder.DESC));				
					}
					else if(statsFunction.equals("minstr"))
					{
						builder.subAggregation(AggregationBuilders.topHits("substats_"+i).size(1).sort(statsCondition.getStatsColumn(),SortOrder.ASC));				
					}
					else if(statsFunction.equals("perc"))
					{
						// Going through Float.toString makes the double equal the decimal the
						// float prints as. For example, 99.9f becomes 99.9 rather than
						// 99.90000152587891, and the same Float.toString string is used to look up
						// the value in the response.
						builder.subAggregation(AggregationBuilders.percentiles("substats_"+i).field(statsCondition.getStatsColumn()).percentiles(Double.parseDouble(Float.toString(statsCondition.getStatsPercValue()))));
					}
					else
					{
						// An unknown function adds no metric, but the bucket chain built above is
						// still added to the request.
						System.out.println("No Supported function.");
					}
				}
			}
			// For terms chains, builder points at the deepest level, so it is reset to the root
			// before being attached. In the span-only case the histogram already is the root.
			if(statsCondition.getSpan() == null || (statsCondition.getSpan() != null && statsCondition.getStatsByColumn().size()!=0))
				builder=builderRoot;
			if(builder != null)
				searchRequestParam.source().aggregation(builder);
			aggind++;
		}	
		searchRequestParam.source().fetchSource(includes.stream().toArray(String[]::new),null);
	}
	
	@Override
	public void ingestDataFromPipeline(SearchRequest searchRequestParam, NodeClient clientParam) {
		super.QCPIngestDataFromPipeline(searchRequestParam, clientParam);
	}
	//Fetch the parsed result of the search request and build the docstats map from its aggregations
	@Override
	@SuppressWarnings("unchecked")
	public void preProcessAllHits() {
		// Replaces statsMap completely on each call. An absent response yields an empty map.
		JSONObject jsonObject = getParsedMultiSearchResponse(); 
		statsMap = getDocstatsAggregationMap(jsonObject);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void postProcessAllHits() {
		// When Size is registered, nothing is sent, whether or not Modify_Join_Size is present.
		if(registeredCapAttrMap.get("Size") != null)
		{
			if(registeredCapAttrMap.get("Size").get("Modify_Join_Size")!=null)
			{
			}
		}
		else
		{
			//No size registered: pass the total hit count on as Modify_Size
			InterProcessorRequest ipr=new InterProcessorRequest("Size", null,this.getConstructName(), null);
			// The chain input stream's total hit count is sent as a string to the processors that
			// follow.
			ipr.addAttr("Modify_Size", String.valueOf(getChainInputStream().getTotalHits()));
			sendInterProcessorRequest(ipr,InterProcessorRequest.Where.AFTERINCHAIN);
		}
	}
	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap) {
		// The flag is set even on hits that end up dropped by returning null.
		hit.setNfHitFlag(true);
		
		String statsFunction=null;
		String statsColumn=null;
		String statsAlias=null;
		List<String> statsByColumn=null;
		// The last condition's by-columns are used for the lookup below; all conditions share them.
		for(int ind=0;ind < statsConditionList.size(); ind++)
		{
			StatsCondition statCondition=statsConditionList.get(ind);
		    statsFunction=statCondition.getStatsFunction();
			statsColumn=statCondition.getStatsColumn();
			statsAlias=statCondition.getStatsAlias();
			statsByColumn=statsConditionList.get(ind).getStatsByColumn();
		}
		// Document fields are merged into the source map first, so that by-column values stored
		// only as fields take part in the key.
		if(fieldMap!= null && fieldMap.size()> 0)
		{
			if(sourceMap== null)
			{
				sourceMap=new HashMap<String,Object>();
			}
			setSourceMapFromFieldMap(sourceMap,fieldMap,null);
		}
		ArrayList<String> keys=new ArrayList<>();
		
		Map<String, Object> sourceMapTemp = sourceMap;
		// By-columns missing from the hit are skipped, so the key can be shorter than the
		// by-column list and then match no map entry. A keyword sub-field is read under its base
		// column, as the map stores it.
		statsByColumn.stream().forEach(key -> {
			if(sourceMapTemp.get(key.split(".keyword")[0])!=null)
				keys.add(sourceMapTemp.get(key.split(".keyword")[0]).toString());
		});
		// List.toString produces the same "[a, b]" form that Arrays.toString uses when the map is
		// built. For example, host web1 and user alice give "[web1, alice]" on both sides, as long
		// as the values print the same way.
		String uniqueKey=keys.toString();
		if(statsMap.containsKey(uniqueKey))
		{
			JSONObject valueObject=statsMap.get(uniqueKey);
			// Every condition's value is added under the name it was stored with when the map was
			// built (alias, or function_column); the by-columns hold this hit's own values.
			valueObject.forEach((k, v) -> { if (!"@timestamp".equals(k)) sourceMapTemp.put((String) k, v); });
			// The source map that was just extended is attached to the hit, and the hit is kept.
			hit.addNfHitSourceMapList(sourceMap);
			return hit;
		}
		// No stats entry for this hit's key, so the hit is filtered out
		return null;
	}
	
	/*
	 * Builds a map from the by-column key values (as Arrays.toString of the keys) to a JSON object
	 * holding the by-column values, the current timestamp and the computed stats value.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, JSONObject> getDocstatsAggregationMap(JSONObject jsonObject)
	{
		// This local map shadows the field; preProcessAllHits assigns the result to the field.
		HashMap<String, JSONObject> statsMap = new HashMap<>();
		Map<String, Object> joinMap=new HashMap<String, Object>();
		// A single UTC time of this parse is shared by every entry as @timestamp, rather than a
		// bucket time.
		DateTime dateTime = new DateTime(new Date(),DateTimeZone.forID("UTC"));
		joinMap.put("@timestamp", dateTime.toDateTimeISO());
		try
		{
			if(jsonObject != null)
			{
				// Any exception, such as a missing stats_N entry, ends this loop. Later conditions
				// are then not read, and the map built so far is returned.
				for(int ind=0;ind < statsConditionList.size(); ind++)
				{
					StatsCondition statCondition=statsConditionList.get(ind);
					// earliest and latest add no aggregation, so there is nothing of theirs to read.
					if(jsonObject != null && jsonObject.get("aggregations") != null
						&& !statCondition.getStatsFunction().equals("earliest") && !statCondition.getStatsFunction().equals("latest"))
					{
					// Conditions are read by position, so condition ind maps to stats_(ind+1) as
					// named when the request was built.
					JSONObject levelAggregation = (JSONObject)((JSONObject) jsonObject.get("aggregations")).get("stats_" + (ind+1));
					ArrayList<JSONObject> arrayList= new ArrayList<>();
					arrayList.add(levelAggregation);
					// uniqKey holds one slot per by-column and is filled depth by depth as the
					// recursion descends. It is the key that leaf buckets are stored under.
					String[] uniqKey=new String[statCondition.getStatsByColumn().size()];
					int size=uniqKey.length;
					String[] dataType= new String[statCondition.getStatsByColumn().size()];
					// Descends through only the first bucket of each level, recording its key and
					// key type. It collects each non-null nested level so that the start index
					// below can be chosen.
					for(int i=1;i<statCondition.getStatsByColumn().size();i++)
					{
						uniqKey[i-1]=((JSONObject)((JSONArray)levelAggregation.get("buckets")).get(0)).get("key").toString();
						dataType[i-1]=((JSONObject)((JSONArray)levelAggregation.get("buckets")).get(0)).get("key").getClass().getName();
						levelAggregation=(JSONObject)((JSONObject)((JSONArray)levelAggregation.get("buckets")).get(0)).get("substats_"+i);
						if(levelAggregation != null)
							arrayList.add(levelAggregation);
					}				
					int i1=0;
					// Walks levels from the deepest collected one back to the root; with two
					// by-columns and a full descent, arrayList holds two entries and size is 2, so
					// only index 0 is walked. With no by-columns only the root is there to walk.
					for(i1=Math.min(arrayList.size()-1,arrayList.size()-size);i1>=0;i1--)
					{						
						// Every bucket at the chosen level is parsed with a depth of i1+1. For the
						// usual start at index 0, that depth is 1.
						JSONArray buckets=(JSONArray)arrayList.get(i1).get("buckets");
						for(int j=0;j<buckets.size();j++)
						{
							parseStatsByResults((JSONObject)buckets.get(j), statCondition,joinMap,statsMap,i1+1,uniqKey,dataType);
						}
						// Marking the whole level visited goes with the per-bucket mark set at the
						// leaves.
						arrayList.get(i1).put("visited",true);
					}
				   }
				 }
			}	
		}
		catch(Exception e)
		{
			logger.error("error in getting aggregation response of docstats Exception: " + e.getMessage());
		}
		return statsMap;
	}
	
	@SuppressWarnings("unchecked")
	private void parseStatsByResults(JSONObject jsonObject,StatsCondition statCondition,Map<String, Object> joinMap
		,HashMap<String, JSONObject>statsMap,int limit,String[] uniqKey,String[] dataType)
	{
		// Above the leaf depth, this bucket's key fills slot limit-1, and recursion continues into
		// each child under substats_limit.
		if(limit < statCondition.getStatsByColumn().size())
		{
			try{
				// When the child aggregation is missing, the cast lookup throws. The exception is
				// logged, and this bucket contributes nothing.
				JSONArray jsonArray=(JSONArray)((JSONObject) jsonObject.get("substats_" + (limit))).get("buckets");
				if(jsonArray == null) {
					return;
				}else{
					uniqKey[limit-1]=jsonObject.get("key").toString();
					dataType[limit-1]=jsonObject.get("key").getClass().getName();
					for(int k=0;k<jsonArray.size();k++)
					{
						JSONObject jsonObjectStats=(JSONObject)jsonArray.get(k);
						parseStatsByResults(jsonObjectStats,statCondition,joinMap,statsMap,limit+1,uniqKey,dataType);
					}
				}
			}catch(Exception e){
				logger.error("Exception :", e);
			}
		}//Leaf level: mark the bucket visited so it is processed only once.
		if(limit==statCondition.getStatsByColumn().size())
		{
			boolean visited=(jsonObject.get("visited")!=null) ? true : false;
			if(visited)
				return;
			else
				jsonObject.put("visited",true);
			
			JSONObject jsonObjectdata= null;
			String key=jsonObject.get("key").toString();
			uniqKey[limit-1]=key;
			dataType[limit-1]=jsonObject.get("key").getClass().getName();
			// An entry already stored under the same key is reused. For example, sum(bytes) by
			// host and avg(bytes) by host both write into "[web1]", which then holds sum_bytes and
			// avg_bytes.
			if(statsMap.containsKey(Arrays.toString(uniqKey)))
				jsonObjectdata=statsMap.get(Arrays.toString(uniqKey));
			else
				jsonObjectdata=new JSONObject();
			
			for(int a=0;a<statCondition.getStatsByColumn().size();a++)
			{
				try{
				String col=statCondition.getStatsByColumn().get(a);
					// Keyword columns are stored as strings under their base column name. Other
					// columns are parsed back to the Java type of the bucket key.
					if(col.contains(".keyword"))
					{
						col=col.split(".keyword")[0];
						jsonObjectdata.put(col,uniqKey[a]);
					}
					else if(dataType[a].equals("java.lang.Integer"))
              		{
						jsonObjectdata.put(col,Integer.parseInt(uniqKey[a]));
					}
					else if(dataType[a].equals("java.lang.Long"))
					{
						jsonObjectdata.put(col,Long.parseLong(uniqKey[a]));
					}
					else if(dataType[a].equals("java.lang.Double"))
					{
						jsonObjectdata.put(col,Double.parseDouble(uniqKey[a]));
					}
					else if(dataType[a].equals("java.lang.Float"))
					{
						jsonObjectdata.put(col,Float.parseFloat(uniqKey[a]));
					}
					else if(dataType[a].equals("java.lang.Boolean"))
					{
						jsonObjectdata.put(col,Boolean.parseBoolean(uniqKey[a]));
					}
					else
					{
						jsonObjectdata.put(col,uniqKey[a]);
					}
				}catch(Exception e){
					// When parsing fails, the raw string is stored under the column name as given,
					// including any .keyword suffix.
					jsonObjectdata.put(statCondition.getStatsByColumn().get(a),uniqKey[a]);
				}
			}
			jsonObjectdata.put("@timestamp",joinMap.get("@timestamp"));
			// Without an alias, a percentile is named function_column_value, for example
			// perc_latency_95.0. Its value is read from the values object under Float.toString of
			// the percentile, here "95.0".
			if(statCondition.getStatsAlias()==null && statCondition.getStatsFunction().equals("perc"))
			{
				jsonObjectdata.put(statCondition.getStatsFunction()+"_"+statCondition.getStatsColumn()+"_"+statCondition.getStatsPercValue(),((JSONObject)((JSONObject) jsonObject.get("substats_" + (limit))).get("values")).get(Float.toString(statCondition.getStatsPercValue())));
			}
			else if(statCondition.getStatsAlias()!=null && statCondition.getStatsFunction().equals("perc"))
			{
				jsonObjectdata.put(statCondition.getStatsAlias(),((JSONObject)((JSONObject) jsonObject.get("substats_" + (limit))).get("values")).get(Float.toString(statCondition.getStatsPercValue())));	
			}
			else if(statCondition.getStatsFunction().equals("minstr") || statCondition.getStatsFunction().equals("maxstr"))
			{
				String field=statCondition.getStatsColumn();
				if(statCondition.getStatsColumn().contains(".keyword"))
				{
					field=field.split(".keyword")[0];
				}
				// The first sort value of the single top hit is the column value that sorts
				// highest for maxstr and lowest for minstr.
				JSONArray sortValues=(JSONArray)((JSONObject)((JSONArray)((JSONObject)((JSONObject) jsonObject.get("substats_" + (limit))).get("hits")).get("hits")).get(0)).get("sort");
				Object sortValue=sortValues.get(0);
				if(statCondition.getStatsAlias()==null)
					jsonObjectdata.put(statCondition.getStatsFunction()+"_"+field,sortValue);
				else
					jsonObjectdata.put(statCondition.getStatsAlias(),sortValue);	
			}
			else 
			{
				// Single-value metrics are read from "value" and named function_column, for
				// example sum_bytes, unless an alias is given.
				if(statCondition.getStatsAlias()==null)
					jsonObjectdata.put(statCondition.getStatsFunction()+"_"+statCondition.getStatsColumn(),((JSONObject) jsonObject.get("substats_" + (limit))).get("value"));
				else
					jsonObjectdata.put(statCondition.getStatsAlias(),((JSONObject) jsonObject.get("substats_" + (limit))).get("value"));	
			}
			// With a span, the entry is stored only when the metric value exists and does not
			// print as "0" or "0.0". Without a span, it is stored unconditionally.
			if(statCondition.getSpan()!=null)
			{
				Object jValue=((JSONObject) jsonObject.get("substats_" + (limit))).get("value");
				if(jValue!=null)
				{
					jValue=  jValue.toString();
					if(!jValue.equals("0.0") && !jValue.equals("0"))
					statsMap.put(Arrays.toString(uniqKey),jsonObjectdata);
				}
			}
			else
			{
				statsMap.put(Arrays.toString(uniqKey),jsonObjectdata);
			}
		}
	}
	public void setSourceMapFromFieldMap(Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap,Object timestamp) {
		// The time comes from the @timestamp field, then the timestamp argument, then the source's
		// @timestamp turned into epoch time; with none of these it stays empty.
		String time = "";
		DocumentField timestampField = fieldMap.get("@timestamp");
		if(timestampField != null){
			List<Object> timeArray = timestampField.getValues();
			if(timeArray.size() >0){
				time = timeArray.get(0).toString();
			}
		}else if(timestamp != null){
			time = timestamp.toString();
		}else if(sourceMap.get("@timestamp") != null){
			time = Long.toString(TimeUtil.convertDateToEpoch(sourceMap.get("@timestamp").toString()));
		}
		for (Map.Entry<String, DocumentField> entry : fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			if(entry.getValue() != null) {		
				Object fieldValue = entry.getValue().getValue();
				// Timestamp fields are skipped here and are not copied into the source map.
				if(!fieldName.equals("@timestamp") && !fieldName.equals("timestamp")){
					// Blank values never match, so when the time is empty, no field gets a date
					// rendering.
					if (fieldValue != null && fieldValue.toString() != null && !fieldValue.toString().trim().equals("")
							&& time.equals(fieldValue.toString())) {// Value equals the document time: render it as a date
						sourceMap.put(fieldName, TimeUtil.convertEpochToDateTimeSystemTZone(fieldValue, "yyyy-MM-dd HH:mm:ss.SSS"));
						continue;
					}
					if(fieldValue != null){
						String val = fieldValue.toString();
						// Non-date values go through truncateDecimalValues before being stored.
						// Null values are stored as null.
						fieldValue = RequestProcessorUtil.truncateDecimalValues(fieldValue,val);
					}
					sourceMap.put(fieldName, fieldValue);
				}
			}
		}
	}
}
