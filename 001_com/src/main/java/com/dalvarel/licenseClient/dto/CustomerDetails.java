package com.dalvarel.licenseClient.dto;

/**
 * Pairs a customer id string with a numeric account id. accountId defaults to 0 and ppCustomerId
 * to null until set, and toString quotes only the string field.
 */
public class CustomerDetails {
			
	private String ppCustomerId;
	
	private long accountId;
	
	public String getPpCustomerId() {
		return ppCustomerId;
	}

	public void setPpCustomerId(String ppCustomerId) {
		this.ppCustomerId = ppCustomerId;
	}


	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	
	@Override
	public String toString() {
		return "CustomerDetails{" +
				"ppCustomerId='" + ppCustomerId + '\'' +
				", accountId=" + accountId +
				'}';
	}
}
