package com.dalvarel.licenseClient.dto;

/**
 * Holds one usage record for a service parameter. The constructor fills the identifiers, usage,
 * duration, timestamp and slot. serviceName, parameter, overallConsumed, threshold and status stay
 * null or zero until their setters are called.
 */
public class ConsumptionDetails {

	private String serviceId;

	private String parameterId;

	private String serviceName;

	private String parameter;

	/**
	 * Stored as a double, unlike the long totals below, so a record can carry fractional usage
	 * such as 2.5.
	 */
	private double usage;

	private long duration;

	private long currentTimestamp;

	private long overallConsumed;

	private long threshold;

	/**
	 * Set by the constructor as an int; nothing here checks its range.
	 */
	private int slotId;
	
	private StatusDetails status;

	
	/**
	 * Example: new ConsumptionDetails("s", "p", 2.5, 60, t, 1) keeps usage 2.5 and slot 1, while
	 * getThreshold() returns 0 and getStatus() returns null until the setters run.
	 */
	public ConsumptionDetails(String serviceId, String parameterId,double usage, long duration,  long currentTimestamp,
			int slotId) {
		super();
		this.serviceId = serviceId;
		this.parameterId = parameterId;
		this.usage = usage;
		this.duration = duration;
		this.currentTimestamp = currentTimestamp;
		this.slotId = slotId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getParameterId() {
		return parameterId;
	}

	public void setParameterId(String parameterId) {
		this.parameterId = parameterId;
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

	public double getUsage() {
		return usage;
	}

	public void setUsage(double usage) {
		this.usage = usage;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getOverallConsumed() {
		return overallConsumed;
	}

	public void setOverallConsumed(long overallConsumed) {
		this.overallConsumed = overallConsumed;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public long getCurrentTimestamp() {
		return currentTimestamp;
	}

	public void setCurrentTimestamp(long currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}

	public int getSlotId() {
		return slotId;
	}

	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	public StatusDetails getStatus() {
		return status;
	}

	public void setStatus(StatusDetails status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "ConsumptionDetails [serviceId=" + serviceId + ", parameterId=" + parameterId + ", serviceName="
				+ ", usage=" + usage + ", duration=" + duration + ", currentTimestamp="
				+ currentTimestamp + ", overallConsumed=" + overallConsumed + ", threshold=" + threshold + ", slotId="
				+ slotId + ", status=" + status + "]";
	}

}
