package com.dalvarel.licenseClient.utility;

import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.dto.StatusDetails;

/**
 * Replies built by the client itself, without a request to the SAAS.
 */
public class ResponseUtil {

	/**
	 * Reply for a call skipped because SaaS is disabled in the pod details; its status is not a
	 * success code.
	 */
	public static ResponsePayload responseifSaasDisabled() {
		ResponsePayload responsePayload = new ResponsePayload();
		// 503 lies outside the 200 to 399 range that SummaryDetails treats as success.
		responsePayload.setStatus(new StatusDetails(503, "SaaS is disabled for this pod, request not sent."));
		return responsePayload;
	}
}
