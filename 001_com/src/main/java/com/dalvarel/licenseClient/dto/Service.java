package com.dalvarel.licenseClient.dto;

/**
 * One entry of the service list in AvailableServices.
 */
public class Service {

}
