/*
 * Holds the details of an account registration (names, subscription type, customer, services and
 * payment) and sends itself to the SAAS registration endpoint. A caller builds it, adds services
 * with addServices, then calls registerAccount. registerAccount checks the pod's saasEnabled flag,
 * posts this object as the payload through the shared HttpClient, and turns any status outside
 * 200–399 into an exception.
 */
package com.dalvarel.licenseClient.services;

import com.dalvarel.licenseClient.dto.CustomerDetails;
import com.dalvarel.licenseClient.dto.PaymentDetails;
import com.dalvarel.licenseClient.dto.RequestDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.dto.ServicesDetails;
import com.dalvarel.licenseClient.tomcatHttpClient.HttpClient;
import com.dalvarel.licenseClient.utility.ResponseUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountDetails {

	private String accountName;

	private String projectName;

	private short subscriptionType;

	private CustomerDetails customerDetails;

	/**
	 * Starts as an empty list, so addServices works after either constructor; if
	 * setServicesDetails replaces it with null, a later addServices throws NullPointerException.
	 */
	private List<ServicesDetails> servicesDetails = new ArrayList<>();

	private PaymentDetails paymentDetails;

	private static Logger logger = LogManager.getLogger(AccountDetails.class);

	public AccountDetails() {
	}

	/**
	 * Only this constructor creates paymentDetails, and payType becomes its payment mode; after
	 * the no-argument constructor paymentDetails stays null until setPaymentDetails is called.
	 */
	public AccountDetails(String accountName, String projectName, short subscriptionType, short payType,
			boolean monthly) {
		super();
		paymentDetails = new PaymentDetails();
		this.accountName = accountName;
		this.projectName = projectName;
		this.subscriptionType = subscriptionType;
		paymentDetails.setPaymentMode(payType);
	}
	
	public void addServices(String serviceName, String parameter, long units, long policyId) {
		this.servicesDetails.add(new ServicesDetails(serviceName, parameter, units, policyId));
	}

	/**
	 * Creates the account in the SAAS with given details
	 * @return ResponsePayload
	 * @throws Exception
	 */
	public ResponsePayload registerAccount() throws Exception {
		logger.trace("Registration of the account in response payload.");
		// Only saasEnabled values "2" and "1" reach the network call; any other value returns
		// ResponseUtil's disabled response rather than throwing.
		if (!(SaasDetails.getPodDetails().getSaasEnabled().equals("2")
				|| SaasDetails.getPodDetails().getSaasEnabled().equals("1"))) {
			return ResponseUtil.responseifSaasDisabled();
		}
		ResponsePayload response = accountCreation(this);
		// Statuses 200 through 399 count as success, so a 302 is handed back as a payload; 404 or
		// 500 throws an Exception reading "Failed due to :" plus the status message.
		if (response.getStatus().getStatusCode() >= 200 && response.getStatus().getStatusCode() < 400) {
			return response;
		} else {
			logger.error("Exception during the response payload of the get account.");
			throw new Exception("Failed due to :" + response.getStatus().getMessage());
		}
	}

	/**
	 * Called only from registerAccount with this object; posts it to the registration path under
	 * the pod's CR URL and returns the response unchecked.
	 */
	private ResponsePayload accountCreation(AccountDetails account) throws Exception {
		logger.trace("Creation of the account in response payload.");
		RequestDetails requestDetails = new RequestDetails();
		requestDetails.setUrl(SaasDetails.getPodDetails().getCRUrl() + "/CavLicensing/cr/account/registration");
		requestDetails.setReqtype("POST");
		requestDetails.setPayload(account);
		HttpClient httpClient = HttpClient.getInstance();
		ResponsePayload response = httpClient.processHttpRequest(requestDetails);
		logger.debug("Creation of the account: {}.", response);
		return response;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public short getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(short subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public CustomerDetails getCustomerDetails() {
		return customerDetails;
	}

	public void setCustomerDetails(CustomerDetails customerDetails) {
		this.customerDetails = customerDetails;
	}

	public List<ServicesDetails> getServicesDetails() {
		return servicesDetails;
	}

	public void setServicesDetails(List<ServicesDetails> servicesDetails) {
		this.servicesDetails = servicesDetails;
	}

	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	public void setPaymentDetails(PaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
	}
}
