package com.dalvarel.licenseClient.dto;

/**
 * Payload of the usage based on granularity call.
 */
public class UsageRequestDetails {

}
