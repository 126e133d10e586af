/*
 * Loads agent configuration from files under the directory named by the es.path.home system
 * property into indices. nfAgentKBJSON reads a JSON array from kbconfig.json and writes one
 * document per element to knowledge_based_json. Each document also gets the blob fields of
 * parsers_all_index entries whose technology matches the element's filter_path. nfAgentDefault
 * walks a default configuration directory, base64-encodes each .conf file and writes it to
 * nfagent_config_default or forwarder_config_default. In both methods, the target index is created
 * on the first document, documents are queued in a bulk processor, and the queue is flushed only
 * if that index was created.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NFAgentConfigUtil extends IndexUtil {
	private static final Logger logger = LogManager.getLogger(NFAgentConfigUtil.class);

	public String nfAgentKBJSON(NodeClient client) {
		boolean tempIndexCreated = false;
		BulkProcessor bulkProcessor = getBulkProcessor(client);
		String nfdbHome = System.getProperty("es.path.home");
		String KbjsonPath=nfdbHome + File.separator+"config/NFAgentConfig/KBJSON/kbconfig.json";

		File KbJsonFile= new File(KbjsonPath);
		try (BufferedReader br = new BufferedReader(new FileReader(KbJsonFile))) {
			String kbjsonText="";
			String read="";
			//fetch all the searchhits from parser all index
			MultiSearchResponse responseFromParserAllIndex=null;
			// One match-all search of at most 10,000 hits is made up front and reused for every
			// element. If it fails, the response stays null, and the first element's loop throws
			// into the outer catch before the index is created, so the not-created message is
			// returned.
			SearchRequest req = new SearchRequest("parsers_all_index");
			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();			
			searchSourceBuilder.query(QueryBuilders.matchAllQuery());
			searchSourceBuilder.size(10000);			
			req.source(searchSourceBuilder);
			try {
				responseFromParserAllIndex= client.prepareMultiSearch().
						add(req).get(TimeValue.timeValueSeconds(30));
			}catch (Exception e) {
				logger.info("Exception :", e);
			}
			while ((read = br.readLine()) != null) {
				kbjsonText += read;
			}
			// Lines are joined with no separator, and runs of whitespace are collapsed to one
			// space before parsing. The file must hold a JSON array of objects that each have a
			// filter_path.
			kbjsonText=kbjsonText.replaceAll("\\s+", " ").trim();
			JSONParser parser = new JSONParser();
			JSONArray parsedObject = (JSONArray) parser.parse(kbjsonText);
			for(int i=0 ; i<= parsedObject.size()-1; i++) {
				JSONObject job = (JSONObject)parsedObject.get(i);
				Set<?> jsonKeyList =  job.keySet();
				String techToGet = job.get("filter_path").toString().trim().toLowerCase();
				Map<String,Object> dataToInsertMap = new HashMap<>();
				for(Object name : jsonKeyList) {
					dataToInsertMap.put(name.toString(), job.get(name));
				}

			       // Keys are fname plus "-blob", so fname "a.conf" adds a field "a.conf-blob".
			       // Two hits with the same fname keep the later blob.
			       Map<String,Object> BlobMap = new HashMap<>();
			for(MultiSearchResponse.Item response : responseFromParserAllIndex) {				
				if(response.getResponse() == null || response.isFailure()) {
					logger.info("error in getting response from parser_all_index: "+response.getResponse()+ ", Exception: ", response.getFailure());
					// break stops at a failed item, but the element is still indexed, just without
					// blobs.
					break;
				}
				SearchHit[] searchHits = response.getResponse().getHits().getHits();
				if (searchHits.length > 0) {
					for (SearchHit hit : searchHits) {
						Map<String, Object> sourceMap = hit.getSourceAsMap();
						String tech = sourceMap.get("technology").toString().toLowerCase();
						// filter_path and technology are both lowercased before comparing, and
						// filter_path is also trimmed.
						if(techToGet.equals(tech)) {
							String fname = sourceMap.get("fname").toString();
					    	String blob = sourceMap.get("blob").toString();
					    	BlobMap.put(fname+"-blob", blob);
						}							
					}
				}	
				
			}
	        // Blob fields are written over the element's own keys, so an element key with the same
	        // name is replaced.
	        for (Map.Entry<String, Object> entry : BlobMap.entrySet()) {
	        	dataToInsertMap.put(entry.getKey(), entry.getValue());
	        }
			//adding to bulk processor
			if(!tempIndexCreated) {
				createIndexOnSameNode(client, "knowledge_based_json");
				tempIndexCreated = true;
			}
			addSourceInBulkProcessor(bulkProcessor, dataToInsertMap,  "knowledge_based_json", "_doc");	
			}			

		} catch (Exception e) {
			logger.error("Exception :", e);
		}
		//inseting into es index
		if(tempIndexCreated) {
			insertUsingBulkProcessor(bulkProcessor, client, "knowledge_based_json");
			return "KbJson index created";
		}
		//returning kbJson index not created if no new data is inserted in the tempindex
		return "KbJson index not created";		
	}

	
	
	
	/**
	 * agentParam must be "nfagent" or "forwarder". Any other value leaves parserPath empty,
	 * nothing is indexed, and the not-found message is returned.
	 */
	public String nfAgentDefault(NodeClient client, String agentParam) {
		boolean tempIndexCreated = false;
		boolean tempIndexCreatedForwarder = false;
		BulkProcessor bulkProcessor = getBulkProcessor(client);
		String nfdbHome = System.getProperty("es.path.home");
		String parserPath = "";
		if(agentParam.equals("nfagent"))
		{
			parserPath = nfdbHome + File.separator+"config/NFAgentConfig/default";
		}
		if(agentParam.equals("forwarder"))
		{
			parserPath = nfdbHome + File.separator+"config/NFAgentConfig/default_forwarder";
		}

		File file = new File(parserPath);

		int filterCount = 0;
		// Directories are walked depth-first with an explicit stack. Files are visited in the
		// order listFiles returns them, so lname numbers are not tied to file names.
		Stack<File> dirStack = new Stack<File>();
		dirStack.push(file);

		while(!dirStack.empty()) {
			File tmpF = dirStack.pop();
			if(tmpF.isFile()) 
			{
				// Every file reached is counted, not only .conf files, so lname values can skip
				// numbers. For example, after one other file and then one .conf file, the lname is
				// filter-2.
				filterCount++;
				String fname = tmpF.getName();
				if(fname.endsWith(".conf")) {
					try {
					String path = tmpF.getAbsolutePath();
					File filterFile= new File(path);

					BufferedReader br = new BufferedReader(new FileReader(filterFile));
					String content="";
					String read="";
					while ((read = br.readLine()) != null)  {
						content += read+"\n";
					}
					// The whole file, with each line ended by a newline, is encoded from its bytes
					// in the platform default charset.
					String encodedParser = Base64.getEncoder().encodeToString(content.getBytes());
					br.close();
					
					Map<String,Object> sourceMap = new HashMap<>();
					sourceMap.put("fname", fname);
					sourceMap.put("blob", encodedParser);
					sourceMap.put("lname", "filter-"+filterCount);
				if(!tempIndexCreated && agentParam.equals("nfagent")) {
					createIndexOnSameNode(client, "nfagent_config_default");
					tempIndexCreated = true;
				}
				if(!tempIndexCreatedForwarder && agentParam.equals("forwarder")) {
					createIndexOnSameNode(client, "forwarder_config_default");
					tempIndexCreatedForwarder = true;
				}
				if(agentParam.equals("nfagent")) {
					addSourceInBulkProcessor(bulkProcessor, sourceMap, "nfagent_config_default", "_doc");
				}
				if(agentParam.equals("forwarder")) {
					addSourceInBulkProcessor(bulkProcessor, sourceMap, "forwarder_config_default", "_doc");
				}
				
				
				}catch(Exception e) {
					// A read error skips only this file, and the walk continues.
					e.printStackTrace();
				}
			}
			}else if(tmpF.isDirectory()){
				// listFiles returns null for an unreadable directory, which is then skipped.
				File[] f=tmpF.listFiles();
				if(f != null) for(File fpp:f) 
					dirStack.push(fpp);
			}
		}
		
		// Only the index that matches agentParam can have been created, so at most one of these
		// two flushes runs.
		if(tempIndexCreated && agentParam.equals("nfagent")) {
			insertUsingBulkProcessor(bulkProcessor, client, "nfagent_config_default");
			bulkProcessor = getBulkProcessor(client);
		}
		        
		if(tempIndexCreatedForwarder && agentParam.equals("forwarder")) {
		insertUsingBulkProcessor(bulkProcessor, client , "forwarder_config_default");
		bulkProcessor = getBulkProcessor(client);
		}

		if(!tempIndexCreated && !tempIndexCreatedForwarder) {
			return "Parser directory or parsers not found";
		}
		
		return "Parsers indexed";

	}

}
