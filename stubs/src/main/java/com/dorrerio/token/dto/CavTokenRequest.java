// Stand-in for the outside secure-REST client's request object (com.dorrerio.token), which no
// registry serves: the URL and the JSON payload to POST.
package com.dorrerio.token.dto;

public class CavTokenRequest {
	private String url;
	private String payload;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
