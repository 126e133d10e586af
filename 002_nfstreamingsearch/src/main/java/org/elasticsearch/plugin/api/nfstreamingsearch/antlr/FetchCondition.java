/*
 * Carries fetch details beyond what QueryCondition holds: an untyped request body, a URL and an MH
 * string, each read and written through plain getters and setters.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

// This class extends QueryCondition class and contains all
// fetch information
public class FetchCondition extends QueryCondition{
	private Object requestJSON;
	private String URL;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String MH = "";
	
	public String getMH() {
		return MH;
	}
	public void setMH(String mH) {
		MH = mH;
	}
	public Object getRequestJSON() {
		return requestJSON;
	}
	public void setRequestJSON(Object requestJSON) {
		this.requestJSON = requestJSON;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String uRL) {
		URL = uRL;
	}
}
