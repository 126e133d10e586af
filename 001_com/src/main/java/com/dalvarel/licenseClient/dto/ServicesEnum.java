package com.dalvarel.licenseClient.dto;

/**
 * Lists the service products with the display names getVal returns. MyMain passes these strings
 * where a service id is expected, for example DATABASE_MONITORING as "Database Monitoring".
 */
public enum ServicesEnum {
	
	LOAD_TEST("Load Test"),
	INFRASTRUCTURE_MONITORING("Infrastructure Monitoring"),
	APM("APM"),
	RUM("RUM"),
	SESSION_REPLAY("Session Replay"),
	LOG_MONITORING("Log Monitoring"),
	CONTAINER_MONITORING("Container Monitoring"),
	DATABASE_MONITORING("Database Monitoring"),
	SYNTHETIC_API_TEST("Synthetic API Test"),
	SYNTHETIC_BROWSER_TEST("Synthetic Browser Test"),
	SERVICE_VIRTUALIZATION("Service Virtualization"),
	HAVOC("Havoc");

	private String val;

	public String getVal() {
		return val;
	}

	ServicesEnum(String val) {
		this.val = val;
	}
}
