package com.dalvarel.licenseClient.dto;

import java.util.List;

/**
 * Holds a list of Service entries, read through getService and replaced through setServices.
 */
public class AvailableServices {

    List<Service> service;

    public List<Service> getService() {
        return service;
    }

    public void setServices(List<Service> service) {
        this.service = service;
    }
}
