/*
 * Collects usage records and tags for one secret key and stream, pushes them to the SAAS as a
 * single consumption feed, and also offers a usage query by granularity. The two-argument
 * constructor loads pod details from SaasDetails.getPodDetailsFromMongo and records the host's IP.
 * addFeed and addTags then fill the object, and feedPush posts the whole object as the request
 * body. Both network calls go ahead only when the pod's saasEnabled is "2".
 */
package com.dalvarel.licenseClient.services;

import com.dalvarel.licenseClient.dto.ConsumptionDetails;
import com.dalvarel.licenseClient.dto.PodDetails;
import com.dalvarel.licenseClient.dto.RequestDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.dto.UsageRequestDetails;
import com.dalvarel.licenseClient.tomcatHttpClient.HttpClient;
import com.dalvarel.licenseClient.utility.ResponseUtil;

import java.net.InetAddress;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends packaged feed details in the request payload to SAAS
 */
public class FeedDetails {

	private static final Logger logger = LogManager.getLogger(FeedDetails.class);

	private Random random = new Random();

	/**
	 * Package-visible and exposed through two getter/setter pairs, getConsumptions and
	 * getconsumptionDetails, which read and replace this one list.
	 */
	List<ConsumptionDetails> consumptionDetails = new ArrayList<>();

	private String secretKey;

	private String sourceIp;

	private long streamId;

	private Map<String, String> tags = new HashMap<>();

	/**
	 * Set only by the two-argument constructor; after the no-argument constructor it stays null,
	 * and addFeed, feedPush and getUsageBasedOnGranularity throw NullPointerException.
	 */
	private PodDetails podDetails;

	/**
	 * Adds the feed details to payload
	 * 
	 * @param serviceId
	 * @param parameterId
	 * @param usage
	 * @param duration
	 * @param timestamp
	 */
	public void addFeed(String serviceId, String parameterId, double usage, long duration, long timestamp) {
		// The slot id packs UTC day of month, hour and minute remainder as ((day*100)+hour)*100 +
		// minute % bucketRate. For example, the 15th at 09:37 with bucket rate 15 gives 150900 + 7
		// = 150907. The bucket rate is a string parsed on every call, so a non-numeric value
		// throws NumberFormatException and zero throws ArithmeticException.
		this.consumptionDetails.add(new ConsumptionDetails(serviceId, parameterId, usage, duration, timestamp,
				getSlotId(timestamp, Integer.parseInt(podDetails.getBucketRate()))));
	}

	public void addTags(String key, String value) {
		tags.put(key, value);
	}

	public ResponsePayload feedPush() throws Exception {
		// Stricter than the account calls: only "2" is accepted, so a pod reporting "1" gets the
		// disabled response here.
		if (!podDetails.getSaasEnabled().equals("2")) {
			return ResponseUtil.responseifSaasDisabled();
		}
		// The private overload passes this whole object as the payload, so everything added by
		// addFeed and addTags goes in one request.
		ResponsePayload response = feedPush(this);
		// Statuses 200–399 are returned; anything else throws with the server's message.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the add of the consumption.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Sends feed details in the request payload to SAAS
	 * 
	 * @param feedDetails
	 * @return ResponsePayload
	 * @throws Exception
	 */
	private ResponsePayload feedPush(FeedDetails feedDetails) throws Exception {
		logger.trace("Push Consumption triggered.");
		String loggerMessage = "Push Consumption payload for Secret Key - " + feedDetails.getSecretKey() + " is ";
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(podDetails.getCRUrl() + "/CavLicensing/cr/consumption/feed");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(feedDetails);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Push consumption trigerred: {}.", response);
		return response;
	}

	/**
	 * Gets the slotid based on the timestamp and bucket rate
	 * 
	 * @param timestamp
	 * @param bucketRate
	 */
	private int getSlotId(long timestamp, int bucketRate) {

		// Milliseconds to localTime to get dateTime
		LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);

		// Getting the day of month
		int day = localDateTime.getDayOfMonth();

		// Getting the hour from the above localDateTime
		int hour = localDateTime.getHour();

		// Get the minute based on the bucketrate
		int minSlot = (localDateTime.getMinute() % bucketRate);

		// Getting slotId
		return ((day * 100 + hour) * 100) + minSlot;
	}

	/**
	 * Gets the usage details based on the granularity
	 * 
	 * @param usageRequestDetails
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload getUsageBasedOnGranularity(UsageRequestDetails usageRequestDetails) throws Exception {
		if (!podDetails.getSaasEnabled().equals("2")) {
			return ResponseUtil.responseifSaasDisabled();
		}
		// Unlike feedPush, the status is not checked, so error responses are returned to the
		// caller as payloads.
		ResponsePayload responsePayload = getUsageBasedOnGranularityRESTCall(usageRequestDetails);
		logger.debug("Get usage based on granularity response : {}.", responsePayload);
		return responsePayload;
	}

	/**
	 * Sends the request for getting the usage details based on granularity
	 * 
	 * @param usageRequestDetails
	 * @return ResponsePayload
	 * @throws Exception
	 */
	private ResponsePayload getUsageBasedOnGranularityRESTCall(UsageRequestDetails usageRequestDetails)
			throws Exception {
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(podDetails.getCRUrl() + "/CavLicensing/cr/consumption/getUsageBasedOnGranularity");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(usageRequestDetails);
		HttpClient httpClient = HttpClient.getInstance();
		return httpClient.processHttpRequest(requestDetails);
	}

	public FeedDetails() {
	}

	public FeedDetails(String secretKey, long streamId) {
		this.secretKey = secretKey;
		this.streamId = streamId;
		// Resolved once at construction; it is null if the local host lookup failed.
		this.sourceIp = getSourceIp();
		// Pod details are read once here, so this object keeps the saasEnabled, CR URL and bucket
		// rate it saw when built, while the account classes call SaasDetails.getPodDetails on each
		// request.
		this.podDetails = SaasDetails.getPodDetailsFromMongo();
	}

	private String getSourceIp() {
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			logger.info("Getting the source ip.");
			// Returns the address the local host name resolves to, with surrounding whitespace
			// trimmed.
			return (localhost.getHostAddress()).trim();
		} catch (Exception e) {
			logger.error("Exception during getting the source ip: {}.", e);
			e.printStackTrace();
		}
		// Reached only after an exception, leaving sourceIp null for the feed.
		return null;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public List<ConsumptionDetails> getConsumptions() {
		return consumptionDetails;
	}

	public void setConsumptions(List<ConsumptionDetails> consumptionDetails) {
		this.consumptionDetails = consumptionDetails;
	}

	public List<ConsumptionDetails> getconsumptionDetails() {
		return consumptionDetails;
	}

	public void setconsumptionDetails(List<ConsumptionDetails> consumptionDetails) {
		this.consumptionDetails = consumptionDetails;
	}

	@Override
	public String toString() {
		return "FeedDetails [consumptionDetails=" + consumptionDetails + ", secretKey=" + secretKey + ", sourceIp="
				+ sourceIp + ", streamId=" + streamId + ", tags=" + tags + "]";
	}
}
