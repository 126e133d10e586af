/*
 * Holds the status of a server reply as a code and message; HttpClient fills it from the HTTP
 * status when the reply body has none, and ResponseUtil builds a 503 one for calls that are
 * skipped.
 */
package com.dalvarel.licenseClient.dto;

/**
 * Status part of a server reply: the status code and its message.
 */
public class StatusDetails {

	private int statusCode;

	private String message;

	public StatusDetails() {
	}

	public StatusDetails(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "StatusDetails [statusCode=" + statusCode + ", message=" + message + "]";
	}
}
