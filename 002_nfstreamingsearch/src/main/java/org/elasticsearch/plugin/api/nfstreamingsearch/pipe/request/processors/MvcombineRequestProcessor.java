/*
 * Carries out mvcombine on the hits already fetched instead of changing the search. processHit
 * reads every hit of the parsed multi-search response and drops each hit that equals an earlier
 * one. It then merges hits that have the same fields and differ only in the named field, joining
 * that field's values with commas. count is set to 1 while hits are processed and reset to 0 in
 * postProcessAllHits.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.MvcombineCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MvcombineRequestProcessor extends QueryConstructProcessor {

	public MvcombineRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		MvcombineCondition queryObject = (MvcombineCondition) queryObjectPart.getQueryObject();
		// Name of the field whose values are joined across otherwise equal hits.
		this.fieldName = queryObject.getFieldName();
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(MvcombineRequestProcessor.class);
	MvcombineCondition condition;
	private String fieldName;

	public MvcombineCondition getCondition() {
		return condition;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public void postProcessAllHits() {
		count = 0;
	}

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
							Map<String, DocumentField> fieldMap) {
		count = 1;
		hit.setNfHitFlag(true);

		// The whole parsed response is read, not only the hit passed in, and all resulting rows
		// are attached to this one hit.
		JSONObject jsonObject = getParsedMultiSearchResponse();
		JSONArray hits = (JSONArray) ((JSONObject) jsonObject.get("hits")).get("hits");

		// duplicate holds indexes into hits for the second pass to skip; distinctRows holds the
		// kept sources in order.
		Set<Integer> duplicate = new HashSet<>();
		ArrayList<Map<String, Object>> combinedRows = new ArrayList<>();
		ArrayList<Map<String, Object>> distinctRows = new ArrayList<>();
		Map<String, Object> newSourMap = new HashMap<>();

		// mark hits whose fields and values (ignoring @timestamp and logsequence) equal an earlier hit
		for (int i = 0; i < hits.size(); i++) {
			Boolean flag = false;
			Map<String, Object> hitSource = (JSONObject) ((JSONObject) hits.get(i)).get("_source");
			// A hit is a duplicate only if its key set (apart from @timestamp and logsequence)
			// equals that of an earlier kept hit and every value matches as a string. A key
			// missing from this hit, or a null on either side, counts as a difference.
			for (Map<String, Object> map : distinctRows) {
				int count = 0;
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (entry.getKey().equals("@timestamp") || entry.getKey().equals("logsequence"))
						continue;
					else if (hitSource.get(entry.getKey()) == null || entry.getValue() == null) {
						count++;
						continue;
					}
					String str = entry.getValue().toString();
					String str1 = hitSource.get(entry.getKey()).toString();
					if (!str.equals(str1)) {
						count++;
						break;
					}

				}
				// count 0 means every kept-row value matched. The hit must also have no key, apart
				// from the two ignored ones, that the row lacks.
				if (count == 0) {
					flag = true;
					for (Map.Entry<String, Object> entry : hitSource.entrySet()) {
						if (entry.getKey().equals("@timestamp") || entry.getKey().equals("logsequence"))
							continue;
						if (map.get(entry.getKey()) == null) {
							flag = false;
						}
					}
					if (flag)
						break;
				}

			}
			if (flag)
				duplicate.add(i);
			else
				distinctRows.add(hitSource);
		}

		// combine hits that have the same fields and differ only in the value of fieldName
		int i;
		for (i = 0; i < hits.size(); i++) {
			if(duplicate.contains(i))
				continue;

			Boolean flag = false;
			Map<String, Object> hitSource = (JSONObject) ((JSONObject) hits.get(i)).get("_source");
			// A hit may merge with a row only if both key sets are equal, ignoring @timestamp and
			// logsequence.
			for (Map<String, Object> map : combinedRows) {
				Boolean fieldMatch = true;
				int count = 0;

				for (Map.Entry<String, Object> entry : hitSource.entrySet()) {
					if(entry.getKey().equals("@timestamp") || entry.getKey().equals("logsequence"))
						continue;
					if(map.get(entry.getKey()) == null) {
						fieldMatch = false;
						break;
					}
				}

				if (fieldMatch) {
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						if(entry.getKey().equals("@timestamp") || entry.getKey().equals("logsequence"))
							continue;
						if(hitSource.get(entry.getKey()) == null) {
							fieldMatch = false;
							break;
						}
					}
				}

				// count ends at 1 only when exactly one value differs and it is fieldName's; any
				// other difference sets it to 2.
				if (fieldMatch) {

					for (Map.Entry<String, Object> entry : map.entrySet()) {
						if(entry.getKey().equals("@timestamp") || entry.getKey().equals("logsequence"))
							continue;
						if (entry.getValue().toString().equals(hitSource.get(entry.getKey()).toString()) == false) {
							count++;
							if (count > 1 || !entry.getKey().equals(fieldName))
							{
								count = 2;
								break;
							}

						}
					}
				}

				// Example: row {host:a, user:x} and hit {host:a, user:y} with fieldName user give
				// "x,y"; a later user z is compared with "x,y", still differs only there, and
				// gives "x,y,z". The row is the earlier hit's own _source object, changed in
				// place.
				if(count == 1)
				{
					flag = true;
					Object newValue = hitSource.get(fieldName);
					Object existingValue = map.get(fieldName);
					map.put(fieldName, existingValue + "," + newValue);
					newSourMap.putAll(map);
					break;
				}
			}
			// A hit that merged with no row starts a new row.
			if (flag == false)
				combinedRows.add(hitSource);
		}

		combinedRows.forEach(row->{
			// Each kept row is written once; a merged row carries the joined values.
			hit.addNfHitSourceMapList(row);
		});
		if(i == hits.size())
		{
		}
		return hit;
	}
}
