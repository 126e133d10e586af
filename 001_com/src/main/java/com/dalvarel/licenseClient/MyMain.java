/*
 * Runs a sample client session against the license services: main registers one account with three
 * services and prints the returned payload. The other helpers show the remaining calls in the same
 * pattern: build a services object, call it inside try, and print any exception's stack trace
 * instead of rethrowing.
 */
package com.dalvarel.licenseClient;

import com.dalvarel.licenseClient.dto.ParametersEnum;
import com.dalvarel.licenseClient.dto.PaymentTypeEnum;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.dto.ServicesEnum;
import com.dalvarel.licenseClient.dto.SubscriptionTypeEnum;
import com.dalvarel.licenseClient.services.AccountDetails;
import com.dalvarel.licenseClient.services.FeedDetails;
import com.dalvarel.licenseClient.services.SummaryDetails;
import com.dalvarel.licenseClient.utility.TokenManagement;

public class MyMain {

	public static void main(String[] args) {

		createAccount();
	}

	private static void createAccount() {

		// The subscription and payment types are passed as the short codes of their enums. Each
		// addServices call appends one service and parameter pair before registerAccount sends the
		// whole set.
		AccountDetails accountDetails = new AccountDetails("Account-name-1", "project-name-1",
				SubscriptionTypeEnum.FREE_TRAIL.getVal(), PaymentTypeEnum.PAY_AS_YOU_GO.getVal(), false);
		accountDetails.addServices(ServicesEnum.DATABASE_MONITORING.getVal(), ParametersEnum.HOST_PER_MONTH.getVal(),
				15, 15);
		accountDetails.addServices(ServicesEnum.APM.getVal(), ParametersEnum.HOST_PER_HOUR.getVal(), 15, 3);

		accountDetails.addServices(ServicesEnum.RUM.getVal(), ParametersEnum.PAGE_VIEWS.getVal(), 15, 6);

		try {
			ResponsePayload response = accountDetails.registerAccount();
			System.out.println("resq=" + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get Subscribed Summary
	 */
	private static void getSubscribedSummary() {

		// getActiveServices is called before getAccountSummary, and its result is not kept.
		SummaryDetails summaryDetails = new SummaryDetails();
		summaryDetails.getActiveServices();
		try {
			System.out.println("Subscription Summary : " + summaryDetails.getAccountSummary(false));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void getSubscriptionTemplates() {
		SummaryDetails summaryDetails = new SummaryDetails(null);
		try {
			System.out.println("Subscription template" + summaryDetails.getSubscriptionTemplates("1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Push Usage feed
	 */
	private static void pushFeed() {

		FeedDetails feedDetails = new FeedDetails("YOUR_SECRET_KEY", 0);
		// The usage timestamp is set 3600000 below TokenManagement.getCurrentTimeStamp, so the
		// feed reports usage earlier than the current time.
		feedDetails.addFeed(ServicesEnum.INFRASTRUCTURE_MONITORING.getVal(),
				ParametersEnum.HOST_PER_HOUR.getVal(), 15, 3000, TokenManagement.getCurrentTimeStamp() - 3600000);
		// Tags are added after the feed entry and before feedPush sends both.
		feedDetails.addTags("ip", "127.0.0.1");
		feedDetails.addTags("environment", "myEnvironment");

		try {
			feedDetails.feedPush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
