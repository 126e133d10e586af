/*
 * Command-line and programmatic entry point for usage feeds. main reads nine positional arguments:
 * an opType of 0 prints the feed frequency, a generated stream id and the secret key from the pod
 * details. An opType of 1 validates and parses the remaining arguments into a FeedDetails with
 * tags and pushes it. getSecretKey and feed offer the same two operations to callers and return
 * JSON strings. Each path reloads the shared static podDetails from SaasDetails before reading it,
 * and falls back to its secret key and a generated stream id when the caller supplies none.
 */
package com.dalvarel.licenseClient;

import com.dalvarel.licenseClient.dto.PodDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.services.FeedDetails;
import com.dalvarel.licenseClient.services.SaasDetails;
import com.dalvarel.licenseClient.utility.UniqueIdGenerator;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

import com.google.gson.Gson;

public class UsageFeed {

	private final static Logger logger = LogManager.getLogger(UsageFeed.class);
	/**
	 * Reassigned by main, getSecretKey and feed before each use, so it holds whatever pod details
	 * were loaded last.
	 */
	private static PodDetails podDetails = null;

	public static void main(String[] args) {
		
		try {
			Gson gson = new Gson();
			
			// All nine are required even though the secret key, stream id and tags may be empty;
			// fewer arguments stop here, before any pod details are loaded.
			if (args == null || args.length < 9) {
				logger.error("Unable to process the request due to unavailability of user arguments.");
				logger.info("Invalid Arguments, expecting minimum 9 Arguments.");
				System.out.println("Invalid Arguments, expecting minimum 9 Arguments.");
				return;
			}
			
			// Checked before parseShort so that a non-numeric opType gives a usage message rather
			// than a NumberFormatException.
			if (args[0] == null || args[0].trim().equals("")
					|| (!args[0].trim().equals("0") && !args[0].trim().equals("1"))) {
				logger.error("OpType may be null or may be empty or may be other then 0 or 1.");
				logger.info("opType either be 0 or 1 | 0 for getSecretKey and 1 for submit the feed.");
				System.out.println("opType either be 0 or 1 | 0 for getSecretKey and 1 for submit the feed.");
				return;
			}
			short opType = Short.parseShort(args[0]);
			
			// Loaded for both operations because opType 1 may need the stored secret key.
			podDetails	 = SaasDetails.getPodDetailsFromMongo();
			
			// Get the Secret Key using Operation Parameter [ 0 ]
			if (opType == 0) {
				System.out.println("DURATION="+podDetails.getFeedFrequency()+",STREAM_ID="+UniqueIdGenerator.getUniqueStreamId()+",SECRET_KEY="+podDetails.getSecretKey());
				logger.info("OpType found zero | Getting the feed frequency, stream Id and secret key.");
				logger.debug("DURATION: {}, STREAM_ID: {}.",podDetails.getFeedFrequency(),UniqueIdGenerator.getUniqueStreamId());
				return;
			} else if (opType != 1)
				return;
			
			logger.info("OpType found one | Submitting the feed.");			
			String secretKey = args[1];
			// An empty argument means the pod's own secret key is used.
			if(secretKey.equals("")) {
				logger.debug("User didn't pass secret key with the feed.");
				secretKey = podDetails.getSecretKey();
			}
			
			long streamId; // Optional.
			// Example: an empty third argument gets a generated stream id, and "42" is parsed to
			// 42. A non-numeric value throws, and the outer catch prints Error= with the message.
			if(args[2].equals("")) {
				logger.debug("User didn't pass stream Id with the feed.");
				streamId = UniqueIdGenerator.getUniqueStreamId();
			}else {
				streamId = Long.parseLong(args[2]);
			}
			
			String serviceId = args[3]; // Mandatory.
			if(args[3].equals("")) {
				System.out.println("Please provide the service id with the feed.");
				logger.debug("User passed empty service id with the feed.");
				logger.info("Please provide the service id with the feed.");
				return;
			}
			
			String parameterId = args[4]; // Mandatory.
			if(args[4].equals("")) {
				System.out.println("Please provide the parameter id with the feed.");
				logger.debug("User passed empty parameter id with the feed.");
				logger.info("Please provide the parameter id with the feed.");
				return;
			}
			
			double usage; // Mandatory.
			// Usage, duration and timestamp must be non-empty and must parse as double, long and
			// long. A parse failure is reported by the outer catch.
			if(args[5].equals("")) {
				System.out.println("Please provide the usage with the feed.");
				logger.debug("User didn't pass usage with the feed.");
				logger.info("Please provide the usage with the feed.");
				return;
			}else {
				usage = Double.parseDouble(args[5]);
			}
			
			long duration; // Mandatory.
			if(args[6].equals("")) {
				System.out.println("Please provide the duration with the feed.");
				logger.debug("User didn't pass duration with the feed.");
				logger.info("Please provide the duration with the feed.");
				return;
			}else {
				duration = Long.parseLong(args[6]);
			}
			
			long ts; // Mandatory.
			if(args[7].equals("")) {
				System.out.println("Please provide the usage time with your feed.");
				logger.debug("User didn't pass usage time with the feed.");
				logger.info("Please provide the usage time with your feed.");
				return;
			}else {
				ts = Long.parseLong(args[7]);
			}
			
			String tags = args[8]; // Optional.
			
			FeedDetails feedDetails = new FeedDetails(secretKey, streamId);
			
			feedDetails.addFeed(serviceId, parameterId, usage, duration, ts);

			if (tags != null) {
				// Tags arrive as comma-separated key=value pairs, and any piece that does not
				// split into exactly two parts is dropped. For example, "env=prod,bad,a=b=c" adds
				// only env.
				String arr[] = tags.split(",");
				if (arr != null && arr.length > 0) {
					for (String keyVal : arr) {
						String keyValPair[] = keyVal.split("=");
						if (keyValPair != null && keyValPair.length == 2) {
							feedDetails.addTags(keyValPair[0], keyValPair[1]);
						}
					}
				}
			}
			
			logger.debug("Feed Details | Stream Id: {}, Service Id: {}, Parameter Id: {}, Usage: {}, Duration: {}, Timestamp: {}.",streamId,serviceId,parameterId,usage,duration,ts);
			
			// Push failures are caught here, so they print Error= without reaching the outer
			// handler.
			try {
				ResponsePayload responsePayload = feedDetails.feedPush();
				System.out.println("FEED_RESPONSE="+gson.toJson(responsePayload));
				logger.debug("FEED_RESPONSE: {}.",gson.toJson(responsePayload));						
			} catch (Exception e) {
				System.out.println("Error="+e.getMessage());
				logger.error("Exception occurred while pushing feed: {}.",e);
			}	
			
		} catch (Exception e) {
			System.out.println("Error="+e.getMessage());
			logger.error("Exception occurred while processing user request: {}.",e);			
		}
		
	}
	
	public String getSecretKey() {
		
		logger.trace("Getting the secret key.");
		
		JSONObject object = new JSONObject();
		podDetails = SaasDetails.getPodDetailsFromMongo();
		
		// Falls back to 300000 when no feed frequency is stored; otherwise the stored string is
		// put as it is.
		if(podDetails.getFeedFrequency() != null) {
			object.put("duration", podDetails.getFeedFrequency());	
		}else {
			object.put("duration", 300000);	
		}

		object.put("streamId", UniqueIdGenerator.getUniqueStreamId());
		object.put("secretKey", podDetails.getSecretKey());
		return object.toJSONString();
		
	}

	/**
	 * Programmatic form of opType 1. A null or empty secretKey takes the pod's key, and a streamId
	 * of -1 requests a generated one. Tags are added one per map entry.
	 */
	public String feed(String secretKey, long streamId, String serviceId, String parameterId, double usage, long duration, long ts, Map<String, String> tags) {
		
		logger.trace("Feed method is starting.");
		
		podDetails = SaasDetails.getPodDetailsFromMongo();
		
		if(secretKey == null || secretKey.isEmpty()) {
			secretKey = podDetails.getSecretKey();
		}
		
		if(streamId == -1) {
			streamId = UniqueIdGenerator.getUniqueStreamId();
		}
		
		FeedDetails feedDetails = new FeedDetails(secretKey, streamId);
		
		feedDetails.addFeed(serviceId, parameterId, usage, duration, ts);
		
		if (tags != null) {
			for(String key:tags.keySet()) {
				feedDetails.addTags(key, tags.get(key));
			}			
		}
		
		Gson gson = new Gson();
		
		ResponsePayload responsePayload = null;
		try {
			responsePayload = feedDetails.feedPush();
		} catch (Exception e) {
			logger.error("Exception during feed.");
			e.printStackTrace();
		}
		
		// If feedPush threw, responsePayload is still null, and Gson serializes it as the string
		// "null".
		return gson.toJson(responsePayload);
		
	}
	
}
