package com.dalvarel.licenseClient.services;

import com.dalvarel.licenseClient.dto.RequestDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.tomcatHttpClient.HttpClient;
import com.dalvarel.licenseClient.utility.ResponseUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the SAAS for the subscription summary of the account named by the secret key; this
 * instance is the request payload. Like AccountService, each call is skipped unless the
 * saas-enabled setting is "1" or "2".
 */
public class SummaryDetails {

	private static final Logger logger = LogManager.getLogger(SummaryDetails.class);

	private String secretKey;

	public SummaryDetails() {
	}

	/**
	 * A null secret key is replaced by the pod's secret key when a request is sent.
	 */
	public SummaryDetails(String secretKey) {
		// A key given here is sent as it is, with no lookup in the config DB.
		this.secretKey = secretKey;
	}

	/**
	 * Gets the services active for the account; failures are logged and give null.
	 */
	public ResponsePayload getActiveServices() {
		// Unlike the other calls, this one never throws, so callers must check for null.
		try {
			return send("/CavLicensing/cr/account/getActiveServices", null);
		} catch (Exception e) {
			logger.error("Exception while getting the active services: {}.", e.getMessage());
			return null;
		}
	}

	public ResponsePayload getAccountSummary(boolean monthly) throws Exception {
		Map<String, String> queryParameters = new HashMap<String, String>();
		// The value is sent as the text "true" or "false".
		queryParameters.put("monthly", String.valueOf(monthly));
		return send("/CavLicensing/cr/account/getAccountSummary", queryParameters);
	}

	public ResponsePayload getSubscriptionTemplates(String subscriptionType) throws Exception {
		Map<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("subscriptionType", subscriptionType);
		return send("/CavLicensing/cr/account/getSubscriptionTemplates", queryParameters);
	}

	private ResponsePayload send(String path, Map<String, String> queryParameters) throws Exception {
		// Any setting other than "1" or "2" gives the 503 reply from ResponseUtil. That reply is
		// returned and is not thrown.
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		if (secretKey == null) {
			// The key is stored in the field, so later calls on this instance reuse it without
			// reading it again.
			secretKey = SaasDetails.getPodDetails().getSecretKey();
		}
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + path);
		requestDetails.setReqtype("POST");
		requestDetails.setQueryParameters(queryParameters);
		// The JSON body is built from this object's getters.
		requestDetails.setPayload(this);
		ResponsePayload response = HttpClient.getInstance().processHttpRequest(requestDetails);
		logger.debug("Response payload of {}: {}.", path, response);
		// Codes 200 to 399 count as success. For any other code the message, either the reply body
		// or the HTTP reason, goes into the exception.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	public String getSecretKey() {
		return secretKey;
	}
}
