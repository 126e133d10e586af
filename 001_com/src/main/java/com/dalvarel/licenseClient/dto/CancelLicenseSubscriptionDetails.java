package com.dalvarel.licenseClient.dto;

import java.util.List;

/**
 * Wraps a list of ServicesDetails entries. toString shows the list as List.toString renders it, or
 * null if the list was never set.
 */
public class CancelLicenseSubscriptionDetails {

	List<ServicesDetails> licenseDetailsList;

	public List<ServicesDetails> getLicenseDetailsList() {
		return licenseDetailsList;
	}

	public void setLicenseDetailsList(List<ServicesDetails> licenseDetailsList) {
		this.licenseDetailsList = licenseDetailsList;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CancelLicenseSubscriptionDetails{");
		sb.append("licenseDetailsList=").append(licenseDetailsList);
		sb.append('}');
		return sb.toString();
	}
}
