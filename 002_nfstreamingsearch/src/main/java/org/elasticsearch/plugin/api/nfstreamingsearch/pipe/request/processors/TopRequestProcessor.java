/*
 * Builds Elasticsearch terms aggregations that find the most frequent values of each top field,
 * optionally grouped by the by-fields. It then flattens the aggregation response into per-bucket
 * maps on the hit. The constructor takes the fields and limit from the parsed top condition, and
 * configures the processor to search all indices from an Elasticsearch index input. The first
 * execute call sends a Search_index request, placed after this processor in the chain, with
 * SearchOnIndices set to LASTINDEX. modifySearchRequestPerConstruct names the aggregations stats_N
 * and substats_N, processHit reads those same names back out of the parsed multi-search response,
 * and postProcessAllHits reports the total hit count as a size change.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.TopCondition;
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
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopRequestProcessor extends QueryConstructProcessor {
	private ArrayList<String> byFields;
	private ArrayList<String> topFields;
	/**
	 * Caps how many buckets are reported per top field, or per innermost group; 0 means no cap.
	 */
	private int limit = 0;
	/**
	 * Makes execute send the Search_index request on its first call only.
	 */
	private boolean initOnce = true;

	public TopRequestProcessor(QueryObjectPart queryobjectpart, QueryCtx ctx, RequestChainBase prev) {
		TopCondition topObj = (TopCondition) queryobjectpart.getQueryObject();
		byFields = topObj.getByFields();
		topFields = topObj.getTopFields();
		limit = topObj.getLimit();

		// Set the configs of this processor
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		super.init(queryobjectpart, ctx, prev);
	}

	private final static NFLogger logger = NFLogManager.getLogger(TopRequestProcessor.class);

	public int execute(SearchRequest searchRequest, NodeClient client) {
		if (initOnce) {
			initOnce = false;
			// Later execute calls skip this block because initOnce is already false, so the
			// request is sent at most once per processor.
			InterProcessorRequest searchipr = new InterProcessorRequest("Search_index", null, getConstructName(), null);
			searchipr.addAttr("SearchOnIndices", "LASTINDEX");
			sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
		}
		return super.execute(searchRequest, client);
	}

	/**
	 * Builds one terms chain per by-field, nested in order, then a terms level on the top field
	 * holding a one-document top_hits. rootBuilder is the outermost level and is returned;
	 * innerBuilder tracks the deepest level so far.
	 */
	private AggregationBuilder applyAggregations(ArrayList<String> byFieldList, String topField, int aggind) {
		int i;
		AggregationBuilder rootBuilder = null;
		AggregationBuilder innerBuilder = null;
		// Using all the fields provided in group by as terms aggregations
		for (i = 0; i < byFieldList.size(); i++) {
			switch (i) {
			case 0:
				// The root is named from aggind (stats_1, stats_2, ...), so each top field gets
				// its own root that processHit can look up in topFields order.
				rootBuilder = createAggregations(byFieldList.get(0), rootBuilder, aggind);
				break;

			case 1:
				// The second by-field nests under the root as substats_1; each later one nests
				// under the previous inner level as substats_i.
				innerBuilder = createAggregations(byFieldList.get(i), rootBuilder, i);
				break;

			default:
				innerBuilder = createAggregations(byFieldList.get(i), innerBuilder, i);
				break;
			}
		}
		// Example: byFields [a,b], top field t, aggind 0 gives stats_1(a) > substats_1(b) >
		// substats_2(t) > topdocs. With byFields [a], innerBuilder is still null after the loop,
		// so t hangs under the root as substats_1.
		TopHitsAggregationBuilder topHitsAggregationBuilder = AggregationBuilders.topHits("topdocs").size(1);

		// Using top Fields as sub aggregation
		if (i == 1) {
			innerBuilder = createAggregations(topField, rootBuilder, i);
		} else {
			innerBuilder = createAggregations(topField, innerBuilder, i);
		}
		// Keeping one document per top-field bucket is what lets the parsers read hits[0]._source
		// as that bucket's sample.
		innerBuilder.subAggregation(topHitsAggregationBuilder);
		return rootBuilder;

	}

	/**
	 * Creates a terms aggregation and attaches it to parent when one is given. A root is named
	 * stats_(aggind+1) and a nested level substats_aggind, the names the parsing methods look up.
	 */
	private AggregationBuilder createAggregations(String field, AggregationBuilder parent, int aggind) {
		AggregationBuilder aggregationBuilder;
		// Terms buckets are capped at 10000
		if (parent == null) {
			aggregationBuilder = AggregationBuilders.terms("stats_" + (aggind + 1)).field(field).size(10000);
		} else {
			aggregationBuilder = AggregationBuilders.terms("substats_" + (aggind)).field(field).size(10000);
			parent.subAggregation(aggregationBuilder);
		}
		return aggregationBuilder;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest searchRequest, NodeClient client) {
		super.QCPIngestDataFromPipeline(searchRequest, client);
	}

	@Override
	public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		// After the base class adjusts the request, any existing aggregations are dropped and only
		// one document is kept, so the aggregations built below carry the result.
		super.modifySearchRequestPerConstructAggregation(searchRequest, false, true, true);
		SearchSourceUtil.removeAggregations(searchRequest.source());
		searchRequest.source().size(1);

		if (byFields.isEmpty()) {
			// Without by-fields, each top field gets a root terms aggregation stats_1, stats_2,
			// ... in topFields order, and this one top_hits instance is attached under every one.
			TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("topdocs");
			AggregationBuilder builder = null;
			// Terms buckets are capped at 10000
			for (int aggind = 0; aggind < topFields.size(); aggind++) {
				builder = AggregationBuilders.terms("stats_" + (aggind + 1)).field(topFields.get(aggind))
						.size(10000);
				topHitsAggregationBuilder.size(1);
				builder.subAggregation(topHitsAggregationBuilder);
				searchRequest.source().aggregation(builder);
			}
		} else {
			AggregationBuilder builder = null;
			for (int aggind = 0; aggind < topFields.size(); aggind++) {
				// With by-fields, each top field gets a full nested chain from applyAggregations,
				// whose root name follows the same stats_(aggind+1) order.
				builder = applyAggregations(byFields, topFields.get(aggind), aggind);
				searchRequest.source().aggregation(builder);
			}

		}
	}

	@Override
	public void preProcessAllHits() {
	}

	@Override
	public void postProcessAllHits() {
		// Clears the flag that processHit sets to 1.
		this.count = 0;
		// Modify_Size carrying the chain's total hit count is sent only when no Size capability is
		// registered; when one is registered nothing is sent.
		if (registeredCapAttrMap.get("Size") != null) {
			if (registeredCapAttrMap.get("Size").get("Modify_Join_Size") != null) {
			}
		} else {
			InterProcessorRequest ipr = new InterProcessorRequest("Size", null, getConstructName(), null);
			ipr.addAttr("Modify_Size", String.valueOf(getChainInputStream().getTotalHits()));
			sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
		}

	}

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap) {
		// Marks that a hit was processed; postProcessAllHits resets it.
		this.count = 1;

		Object timeStamp = sourceMap.get("@timestamp");
		hit.setNfHitFlag(true);
		JSONObject jsonObject = getParsedMultiSearchResponse();
		// total is hits.total.value of the parsed response and is the denominator of every
		// percentage below.
		Object total = ((JSONObject) jsonObject.get("hits")).get("total");
		total = ((JSONObject) total).get("value");

		if (jsonObject != null) {

			if (byFields.size() == 0) {

				JSONArray array = new JSONArray();
				for (int ind = 0; ind < topFields.size(); ind++) {
					// The counter is per top field. With limit 3 the break fires after the third
					// bucket, since 3 >= 3; limit 0 keeps every bucket.
					int count = 1;
					array = (JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("aggregations"))
							.get("stats_" + (ind + 1))).get("buckets");
					for (int i = 0; i < array.size(); i++) {
						Map<String, Object> map = new HashMap<>();
						JSONObject topSource = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) array
								.get(i)).get("topdocs")).get("hits")).get("hits")).get(0)).get("_source");
						map.put("doc_count", ((JSONObject) array.get(i)).get("doc_count"));
						// Example: doc_count 25 with total 200 gives 25 * 100 / 200 = 12.5.
						map.put("percentage", Float
								.parseFloat(((JSONObject) array.get(i)).get("doc_count").toString()) * 100
								/ (long) total);

						// Source fields are copied after doc_count and percentage, so a source
						// field with either name replaces the computed value.
						for (Object key : topSource.keySet()) {
							String keyStr = (String) key;
							Object keyvalue = topSource.get(keyStr);
							map.put(keyStr, keyvalue);
						}

						hit.addNfHitSourceMapList(map);
						if (count++ >= limit && limit != 0)
							break;
					}
				}

			} else {
				JSONArray array;
				for (int ind = 0; ind < topFields.size(); ind++) {
					array = (JSONArray) ((JSONObject) ((JSONObject) jsonObject.get("aggregations"))
							.get("stats_" + (ind + 1))).get("buckets");
					for (int i = 0; i < array.size(); i++) {
						int substatsind = 1;
						StringBuilder sb = new StringBuilder();
						// The bucket key starts a comma-separated path of group keys that the
						// recursion extends with each nested key.
						sb.append(((JSONObject) array.get(i)).get("key").toString()).append(",");

						// Starts at substats_1 with a depth equal to the number of by-fields.
						parseObjAndPrepareResult(hit, (JSONObject) array.get(i), substatsind, byFields.size(), sb,
								limit, topFields.get(ind), byFields, timeStamp, total);
					}
				}

			}
		}
		return hit;

	}

	/**
	 * Walks the nested buckets. While level > 1 it recurses into each substats_substatsind bucket
	 * with the next index and one less level. At level 1 those buckets are the top-field terms,
	 * and each one yields a result map. Example: byFields [a,b] enters at level 2, recurses
	 * through substats_1, then reads substats_2.
	 */
	private void parseObjAndPrepareResult(NFHit hit, JSONObject jsonObject, int substatsind, int level, StringBuilder sb,
			int limit, String topField, ArrayList<String> byFields, Object timeStamp, Object total) {
		if (level <= 1) {
			int ind = 1;
			JSONArray jarray = (JSONArray) ((JSONObject) jsonObject.get("substats_" + (substatsind))).get("buckets");
			JSONObject topHits;
			for (int j = 0; j < jarray.size(); j++) {
				topHits = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) jarray.get(j)).get("topdocs"))
						.get("hits")).get("hits")).get(0)).get("_source");
				String docCount = ((JSONObject) jarray.get(j)).get("doc_count").toString();
				Map<String, Object> sourceMap = new HashMap<>();
				// Here doc_count is stored as a Long, while the ungrouped path in processHit keeps
				// the parsed JSON value.
				sourceMap.put("doc_count", Long.parseLong(docCount));
				sourceMap.put("percentage",
						Float.parseFloat(docCount) * 100 / (long) total);

				for (Object key : topHits.keySet()) {
					String keyStr = (String) key;
					Object keyvalue = topHits.get(keyStr);
					sourceMap.put(keyStr, keyvalue);
				}
				hit.addNfHitSourceMapList(sourceMap);
				// The limit counts per innermost group; return ends only this call, so each
				// sibling group still reports up to limit buckets.
				if (ind++ >= limit && limit != 0)
					return;
			}

		} else {
			JSONArray jarray = (JSONArray) ((JSONObject) jsonObject.get("substats_" + (substatsind))).get("buckets");
			for (int j = 0; j < jarray.size(); j++) {
				// A fresh copy per bucket keeps one sibling's key from leaking into the next
				// sibling's path.
				StringBuilder tmpsb = new StringBuilder(sb);
				String subkey = ((JSONObject) jarray.get(j)).get("key").toString();
				tmpsb.append(subkey).append(",");
				parseObjAndPrepareResult(hit, (JSONObject) jarray.get(j), substatsind + 1, level - 1, tmpsb, limit,
						topField, byFields, timeStamp, total);
			}
		}

	}

}
