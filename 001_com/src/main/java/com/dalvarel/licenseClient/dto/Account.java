package com.dalvarel.licenseClient.dto;

/**
 * Account sent as the payload of the account calls; updatedCardListFlag makes getAccountCards wait
 * for the card status page before it asks for the cards.
 */
public class Account {

	/**
	 * When true, getAccountCards waits for the card status page before asking for the cards.
	 */
	private boolean updatedCardListFlag;

	public boolean isUpdatedCardListFlag() {
		return updatedCardListFlag;
	}

	public void setUpdatedCardListFlag(boolean updatedCardListFlag) {
		this.updatedCardListFlag = updatedCardListFlag;
	}
}
