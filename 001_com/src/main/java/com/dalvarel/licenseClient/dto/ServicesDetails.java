package com.dalvarel.licenseClient.dto;

/**
 * Describes one service entry by name, parameter, unit count, policy id and CR license id.
 * CancelLicenseSubscriptionDetails holds a list of these.
 */
public class ServicesDetails {

    private String serviceName;

    private String parameter;

    private long units;

    private long policyId;

    private String crLicenseId;


    /**
     * Leaves every field at null or zero, so values come only through the setters.
     */
    public ServicesDetails() {

    }

    /**
     * Sets four fields. crLicenseId stays null until setCrLicenseId is called, so an entry built
     * here has no license id.
     */
    public ServicesDetails(String serviceName, String parameter, long units, long policyId) {
        this.serviceName = serviceName;
        this.parameter = parameter;
        this.units = units;
        this.policyId = policyId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }


    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public String getCrLicenseId() {
        return crLicenseId;
    }

    public void setCrLicenseId(String crLicenseId) {
        this.crLicenseId = crLicenseId;
    }

}
