package com.dalvarel.licenseClient.dto;

/**
 * Payload of the create checkout session call.
 */
public class CheckoutSessionDetails {

}
