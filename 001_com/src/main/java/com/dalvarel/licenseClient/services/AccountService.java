/*
 * Wraps the SAAS account endpoints (get, create and update account, list cards, create a checkout
 * session, cancel a license subscription, list invoices) and also serves the card status page.
 * Each remote method follows one pattern. It returns ResponseUtil's disabled response unless the
 * pod's saasEnabled is "1" or "2". It then builds a POST RequestDetails whose URL is the pod's CR
 * URL plus a fixed path and sends it through the HttpClient singleton. A response with status
 * 200–399 is returned; any other status throws with the server's message. getAccountCards and
 * getCardStatusTemplate share state through the CardStatusConsumeAndNotify singleton, one calling
 * consume and the other produce.
 */
package com.dalvarel.licenseClient.services;

import com.dalvarel.licenseClient.dto.Account;
import com.dalvarel.licenseClient.dto.CancelLicenseSubscriptionDetails;
import com.dalvarel.licenseClient.dto.CheckoutSessionDetails;
import com.dalvarel.licenseClient.dto.RequestDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.tomcatHttpClient.HttpClient;
import com.dalvarel.licenseClient.utility.CardStatusConsumeAndNotify;
import com.dalvarel.licenseClient.utility.ResponseUtil;
import com.dorrerio.configdb.util.ConfigDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountService {

	private static final Logger logger = LogManager.getLogger(AccountService.class);

	/**
	 * Gets the account details in the SAAS with given details
	 * @see Account
	 * @param account
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload getAccount(Account account) throws Exception {
		logger.trace("Information of the get account in response payload.");
		// The SAAS gate reads the pod details twice. Any value other than "2" or "1" returns the
		// disabled response without contacting the server, so the caller gets a payload, not an
		// exception.
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/getAccount");
		requestDetails.setReqtype("POST");
		// The whole Account becomes the POST body; this lookup sends no query parameters.
		requestDetails.setPayload(account);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the get account: {}.", response);
		// Success is any status from 200 to 399. A 302 is returned as-is, while a 404 throws an
		// Exception whose text is "Failed due to :" followed by the server's status message.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the get account.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Creates the account in the SAAS with given details
	 * @see Account
	 * @param account
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload createAccount(Account account) throws Exception {
		logger.trace("Information for creating the account in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		RequestDetails requestDetails = new RequestDetails();
		// Same flow as getAccount with a different path; the Account is again the whole body.
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/createAccount");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(account);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the create account: {}.", response);
		// As in getAccount, an error status never reaches the caller as a payload, only as an
		// exception.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the create account.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Updates the account in the SAAS with given details
	 * @see Account
	 * @param account
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload updateAccount(Account account) throws Exception {
		logger.trace("Information for updating the account in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		RequestDetails requestDetails = new RequestDetails();
		// Differs from createAccount only in this path; body, gate and status handling are the
		// same.
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/updateAccount");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(account);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the update account: {}.", response);
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the update account.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Gets account cards details in the SAAS with given details
	 * @see Account
	 * @param account
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload getAccountCards(Account account) throws Exception {
		logger.trace("Information for getting the account cards details in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		// When the account asks for an updated card list, consume() on the shared
		// CardStatusConsumeAndNotify runs before the request. It pairs with the produce() that
		// getCardStatusTemplate makes whenever the card status page is requested. With the flag
		// false, the cards are fetched straight away.
		if (account.isUpdatedCardListFlag()) {
			CardStatusConsumeAndNotify.getInstance().consume();
		}
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/getCards");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(account);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the get account cards: {}.", response);
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the get account cards.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}
	
	/**
	 * Creates a checkout session in the SAAS and returns its details in the response payload
	 * @see CheckoutSessionDetails
	 * @param sessionDetails
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload createCheckoutSession(CheckoutSessionDetails sessionDetails) throws Exception {
		logger.trace("Information for creating the checkout session in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/createCheckoutSession");
		requestDetails.setReqtype("POST");
		// The body here is the CheckoutSessionDetails, not an Account.
		requestDetails.setPayload(sessionDetails);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the create checkout session: {}.", response);
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			// Unlike the other methods, this error log also records the server's status message
			// before throwing.
			logger.error("Exception occurred while creating checkout session: {}.", response.getStatus().getMessage());
			throw new Exception("Failed due to :" + response.getStatus().getMessage());	
		}
	}

	/**
	 * Cancels the license subscription in the SAAS
	 * @see CancelLicenseSubscriptionDetails
	 * @param cancelLicenseSubscriptionDetails
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload cancelLicenseSubscription(CancelLicenseSubscriptionDetails cancelLicenseSubscriptionDetails) throws Exception {
		logger.trace("Information for cancel the license subscription in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/cancelLicenseSubscription");
		requestDetails.setReqtype("POST");
		// The CancelLicenseSubscriptionDetails object is the whole POST body.
		requestDetails.setPayload(cancelLicenseSubscriptionDetails);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the cancel license subscription: {}.", response);
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the cancel license subscription.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Gets the card status template
	 * @param status
	 * @return String
	 * @throws Exception
	 */
	public String getCardStatusTemplate(String status) throws Exception {
		// produce() runs before any check, so it happens on every call, whatever the status and
		// whether or not the template file exists.
		CardStatusConsumeAndNotify.getInstance().produce();
		// A status starting with "pass", such as "passed", gets a page that closes its own window.
		// A null or any other status falls through to the file template. No SAAS call is made
		// here, so there is no saasEnabled gate.
		if (status != null && status.startsWith("pass"))
			return "<html><body><script>window.close();</script></body></html>";
		logger.trace("Information for getting the card status template.");

		StringBuilder sbr = new StringBuilder();
		// The template sits under the ConfigDB work path. readLine strips line breaks, so the
		// lines are joined into one string with no separators.
		String fileName = ConfigDBUtil.getWorkPath() + "/webapps/sys/saas/cardStatusTemplate.html";
		File file = new File(fileName);
		String str;
		if (file.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
				while ((str = in.readLine()) != null) {
					sbr.append(str);
				}
			}
			return sbr.toString();
		} else {
			// A missing template file yields null rather than an exception; an IO error while
			// reading an existing file still propagates.
			return null;
		}
	}

	/**
	 * Gets invoices of the particular account in the SAAS
	 * @see Account
	 * @param invoiceStatus
	 * @param startTime
	 * @param endTime
	 * @param account
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload getInvoices(int invoiceStatus, long startTime, long endTime, Account account)
			throws Exception {
		logger.trace("Information for getting the all invoices in response payload.");
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		logger.debug("Query parameters of the get invoice: {}.", invoiceStatus, startTime, endTime);
		RequestDetails requestDetails = new RequestDetails();
		// invoiceStatus is always sent as a query parameter, while the Account goes in the body.
		Map<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("invoiceStatus", String.valueOf(invoiceStatus));
		// Both bounds must be nonzero to be sent. With startTime 0 and endTime 1700, only
		// invoiceStatus goes out, so a zero on either side drops both bounds.
		if (startTime != 0 && endTime != 0) {
			queryParameters.put("startTime", String.valueOf(startTime));
			queryParameters.put("endTime", String.valueOf(endTime));
		}
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/getInvoices");
		requestDetails.setReqtype("POST");
		requestDetails.setQueryParameters(queryParameters);
		requestDetails.setPayload(account);
		logger.debug("Request payload of the get invoice: {}.", requestDetails.toString());
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Response payload of the get Invoice: {}.", response);
		// Same 200–399 success rule as the other account calls.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the getting the invoices.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}
}
