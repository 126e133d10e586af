package com.dalvarel.licenseClient.dto;

/**
 * Maps each billing parameter to the display text returned by getVal. MyMain passes that text as a
 * parameter id, for example HOST_PER_HOUR as "Host per hour".
 */
public enum ParametersEnum {
	
	VIRTUAL_USER_HOUR("Virtual user hour"),
	HOST_PER_HOUR("Host per hour"),
	PAGE_VIEWS("Page views"),
	GB_PER_DAY("GB per day"),
	CONTAINER_PER_HOUR("Container per hour"),
	HOST_PER_MONTH("Host per month"),
	TESTS_PER_MONTH("Tests per month"),
	HITS("Hits"),
	TARGET_PER_MONTH("Target per month");
	
	private String val;

	public String getVal() {
		return val;
	}

	ParametersEnum(String val) {
		this.val = val;
	}
}
