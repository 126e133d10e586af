package com.dalvarel.licenseClient.dto;

/**
 * Payment part of the registration payload; paymentMode is a PaymentTypeEnum value.
 */
public class PaymentDetails {

	/**
	 * This is written to the JSON as a number, not as an enum name.
	 */
	private short paymentMode;

	public short getPaymentMode() {
		return paymentMode;
	}

	public void setPaymentMode(short paymentMode) {
		this.paymentMode = paymentMode;
	}
}
