package com.dalvarel.licenseClient.dto;

import java.util.Map;

/**
 * One request for HttpClient: the URL, the request type (e.g. "POST"), optional query parameters
 * and the payload object, which is sent as JSON.
 */
public class RequestDetails {

	private String url;

	/**
	 * This is passed to HttpURLConnection.setRequestMethod, so it must be one of its method names.
	 */
	private String reqtype;

	/**
	 * Null means no query string is added. The values are URL-encoded by HttpClient, and the URL
	 * may already hold a '?'.
	 */
	private Map<String, String> queryParameters;

	/**
	 * Null means the request has no body. Otherwise the object is written as JSON from its
	 * getters.
	 */
	private Object payload;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReqtype() {
		return reqtype;
	}

	public void setReqtype(String reqtype) {
		this.reqtype = reqtype;
	}

	public Map<String, String> getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(Map<String, String> queryParameters) {
		this.queryParameters = queryParameters;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		return "RequestDetails [url=" + url + ", reqtype=" + reqtype + ", queryParameters=" + queryParameters
				+ ", payload=" + payload + "]";
	}
}
