package com.dalvarel.licenseClient.dto;

import java.util.List;

/**
 * Wraps a response's data list, of any element type, with its StatusDetails. UsageFeed turns it
 * into JSON with Gson for printing or returning.
 */
public class ResponsePayload {

	private List<?> data;
	private StatusDetails status;

	public List<?> getData() {
		return data;
	}

	public void setData(List<?> data) {
		this.data = data;
	}

	public StatusDetails getStatus() {
		return status;
	}

	public void setStatus(StatusDetails status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "ResponsePayload [data=" + data + ", status=" + status + "]";
	}

}
