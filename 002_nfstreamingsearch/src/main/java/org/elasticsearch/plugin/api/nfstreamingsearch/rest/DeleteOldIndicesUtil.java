/*
 * Keeps a retention setting, a unit and a count, as one document in delete_config_index, and
 * deletes date-suffixed indices whose creation time is older than that window.
 * updateDeleteConfigIndex replaces the setting by dropping and recreating the index.
 * deleteOldIndices first writes a 14-day default when the index is missing. It then reads each
 * index's creation_date from the settings that getIndexInfo returns and skips reserved names.
 * Finally it requests deletion of the names that end in a dddd-dd-dd suffix and were created
 * before the threshold.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.search.SearchHit;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DeleteOldIndicesUtil extends IndexUtil {

	private static final Logger logger = LogManager.getLogger(DeleteOldIndicesUtil.class);

	private String baseurl = "";

	public DeleteOldIndicesUtil(String baseurl) {
		this.baseurl = baseurl;
	}

	/**
	 * Expects a JSON object with both unit and unit_count, such as
	 * {"unit":"days","unit_count":"7"}, and ignores other keys. Values are turned into strings, so
	 * a numeric 7 is stored as "7". A missing key throws, and the catch turns that into the error
	 * message. An empty value returns early and leaves the index untouched.
	 */
	public String updateDeleteConfigIndex(String updatedContent, NodeClient client) {
		BulkProcessor bulkProcessor = getBulkProcessor(client);
		String unitValue = null;
		String unitcountValue = null;
		try {
			JSONParser jp = new JSONParser();

			JSONObject job = (JSONObject) jp.parse(updatedContent);
			Set<?> jsonKeyList = job.keySet();
			for (Object name : jsonKeyList) {
				switch (name.toString()) {
				case "unit":
					unitValue = job.get(name.toString()).toString();
					break;
				case "unit_count":
					unitcountValue = job.get(name.toString()).toString();
					break;
				}
			}
			if (unitValue == null || unitcountValue == null) {
				throw new RuntimeException("Unit or UnitCount Should not be null");
			}
			if (unitValue.equals("") || unitcountValue.equals("")) {

				logger.info("Unit or unit count value cannot be empty | delete config index not updated");
				return "Unit or unit count value cannot be empty | delete config index not updated";
			} else {
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				jsonMap.put("unit", unitValue);
				jsonMap.put("unit_count", unitcountValue);

				IndicesExistsResponse res = client.admin().indices().prepareExists("delete_config_index").get();
				// The old index is removed before it is recreated so that only the new document
				// remains. Otherwise deleteOldIndices, which keeps the last hit it sees, could
				// read an older setting.
				if (res.isExists()) {
					DeleteIndexRequest delRequest = new DeleteIndexRequest("delete_config_index");
					client.admin().indices().delete(delRequest).actionGet(TimeValue.timeValueSeconds(60));
					Thread.sleep(500);

				}

				createIndexOnSameNode(client, "delete_config_index");
				addSourceInBulkProcessor(bulkProcessor, jsonMap, "delete_config_index", "_doc");
				insertUsingBulkProcessor(bulkProcessor, client, "delete_config_index");

				logger.info("Delete Config Index Updated Successfully using parameters:  unit-" + unitValue
						+ "  unit_count-" + unitcountValue);

				return "Delete Config Index Updated Successfully";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("Error occurred while updating delete config index");
		}
		return "Error occurred while updating delete config index";
	}

	public String deleteOldIndices(NodeClient client) {
		logger.info("Old indices cleanup called");
		// These names are exempted only on an exact match. The prefix checks further down exempt
		// whole families of names.
		ArrayList<String> indexExemptionList = new ArrayList<String>();
		indexExemptionList.add(".ml_models");
		indexExemptionList.add("parsers_all_index");
		indexExemptionList.add("knowledge_based_json");
		indexExemptionList.add("nfagent_info");
		indexExemptionList.add("nfagent_config_default");
		indexExemptionList.add("perf_request");
		indexExemptionList.add("delete_config_index");


		BulkProcessor bulkProcessor = getBulkProcessor(client);
		IndicesExistsResponse res = client.admin().indices().prepareExists("delete_config_index").get();
		// Without a config document, the search below has nothing to read, so the 14-day default
		// is written first.
		if (!res.isExists()) {
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("unit", "days");
			jsonMap.put("unit_count", "14");
			createIndexOnSameNode(client, "delete_config_index");
			addSourceInBulkProcessor(bulkProcessor, jsonMap, "delete_config_index", "_doc");
			insertUsingBulkProcessor(bulkProcessor, client, "delete_config_index");
		}

		// A null pattern reads the settings of all indices. Each top-level key is an index name,
		// and settings.index.creation_date holds its creation time in epoch milliseconds. A parse
		// error stops the loop, so only the indices read before it are considered.
		StringBuffer response = getIndexInfo(client, null);
		JSONParser parser = new JSONParser();
		HashMap<String, String> indexInfoMap = new HashMap<String, String>();
		try {
			JSONObject settingsByIndex = (JSONObject) parser.parse(response.toString());
			Set<?> jsonKeyList = settingsByIndex.keySet();
			for (Object indexName : jsonKeyList) {
				JSONObject indexSettings = (JSONObject) parser.parse(settingsByIndex.get(indexName).toString());

				String creationTime = ((JSONObject) ((JSONObject) indexSettings.get("settings")).get("index"))
						.get("creation_date").toString();

				if (!indexName.toString().startsWith(".netforest") && !indexName.toString().startsWith("nfagent_config")  && !indexName.toString().startsWith("parser_plugin")  && !indexName.toString().startsWith("nfagent_monitoring") && !indexExemptionList.contains(indexName.toString())) {

					indexInfoMap.put(indexName.toString(), creationTime);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, Object> result = null;
		// If several config documents exist, the last hit returned supplies the unit and count.
		SearchResponse searchResponse = client.prepareSearch("delete_config_index").execute().actionGet();
		for (SearchHit hit : searchResponse.getHits()) {
			result = hit.getSourceAsMap();
		}
		String configUnit = result.get("unit").toString();
		String configUnitCount = result.get("unit_count").toString();
		long currentTimeMillis = System.currentTimeMillis();

		// Initialize the epoch timestamp to subtract with a default value of 0
		long epochtosubtract = 0;

		// Unit of time conversion mapping to epoch value to be subtracted from current
		// time
		switch (configUnit) {
		// Units match exactly: "days" is plural, while "week" and "month" are singular. A week
		// counts as 7 days and a month as 30, so month with a count of 2 gives 86,400,000 × 60 =
		// 5,184,000,000 ms. Any other unit leaves epochtosubtract at 0.
		case "days":
			epochtosubtract = Constants.MILLISECONDS_IN_DAY * Long.parseLong(configUnitCount);
			break;
		case "week":
			epochtosubtract = Constants.MILLISECONDS_IN_DAY * 7 * Long.parseLong(configUnitCount);
			break;
		case "month":
			epochtosubtract = Constants.MILLISECONDS_IN_DAY * 30 * Long.parseLong(configUnitCount);
			break;
		default:
			break;
		}

		// With the 14-day default, the threshold is the current time minus 1,209,600,000 ms.
		// Indices created before that instant count as old.
		long thresholdEpochInMillis = currentTimeMillis - epochtosubtract;


		ArrayList<String> finalDeleteList = new ArrayList<String>();
		for (Map.Entry<String, String> indexinfo : indexInfoMap.entrySet()) {
			String indexName = indexinfo.getKey();
			// Define a regular expression pattern to match dates in the format yyyy-mm-dd
			String patternString = ".*\\d{4}-\\d{2}-\\d{2}$";

			// Compile the pattern
			Pattern pattern = Pattern.compile(patternString);
			// A non-numeric creation_date throws NumberFormatException here, and no catch
			// surrounds this loop.
			long indexValue = Long.parseLong(indexinfo.getValue());

			// Match the pattern against the index name
			Matcher matcher = pattern.matcher(indexName);

			// Check if the index name ends with a date and is older than the threshold
			if (matcher.matches() && indexValue < thresholdEpochInMillis) {
				// If it matches, add it to the list of index names
				finalDeleteList.add(indexName);
			}
		}
			// matches() needs the whole name to fit, so only names whose last ten characters have
			// the shape dddd-dd-dd qualify. The digits are not checked as a real date, and only
			// the creation time decides age.
			String[] deleteIndexNames = finalDeleteList.toArray(new String[finalDeleteList.size()]);

		// Both checks matter. With epochtosubtract at 0 (an unknown unit), the threshold would
		// equal now, and every dated index would count as old.
		if (epochtosubtract != 0 && deleteIndexNames.length != 0) {
			DeleteIndexRequest delRequest = new DeleteIndexRequest(deleteIndexNames);
			delRequest.timeout(TimeValue.timeValueSeconds(30));
			// The delete is sent without waiting for its response, so the reported count is the
			// number requested, not the number confirmed.
			client.admin().indices().delete(delRequest);

			logger.info(deleteIndexNames.length + " Old Indices Deleted using the following parameters :unit-"
					+ configUnit + " and unit_count-" + configUnitCount);

			return deleteIndexNames.length +  " Old Indices Deleted using the following parameters :unit-"
			+ configUnit + " and unit_count-" + configUnitCount;
		} else {
			logger.info("Old indices not deleted- none of the indices matched delete parameters");
			return "Indices not deleted";
		}
	}

	/**
	 * Reads index settings through the node client: this runs on the node's HTTP thread, and an
	 * HTTP call to the node itself can be queued behind it and never answer. On any error an empty
	 * buffer is returned, which makes the caller's parse fail.
	 */
	public StringBuffer getIndexInfo(NodeClient client, String indexPattern) {
		if (indexPattern == null) {
			indexPattern = "_all";
		}
		StringBuffer response = new StringBuffer();
		try {
			response.append(Strings.toString(client.admin().indices().prepareGetSettings(indexPattern).get()));
		} catch (Exception e) {
			e.printStackTrace();

		}
		return response;
	}

	public class Constants {
		/**
		 * Equals 24 × 60 × 60 × 1000.
		 */
		public static final long MILLISECONDS_IN_DAY = 86_400_000;
	}
}
