package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

// This class extends QueryCondition class and contains all
// fetchlog information
public class FetchLogCondition extends QueryCondition {
	/**
	 * Times are epoch milliseconds as text; in is set when the query has an IN filter.
	 */
	private String startTime;
	private String endTime;
	private String span;
	private String in;
	/**
	 * The upper-case name produces the accessor pair getINDEX and setINDEX, and callers use them
	 * as written.
	 */
	private String INDEX;
	/**
	 * This is typed Object, so a reader must cast it back to whatever type was passed to the
	 * setter.
	 */
	private Object requestJSON;

	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getSpan() {
		return span;
	}
	public void setSpan(String span) {
		this.span = span;
	}
	public String getIn() {
		return in;
	}
	public void setIn(String in) {
		this.in = in;
	}
	public String getINDEX() {
		return INDEX;
	}
	public void setINDEX(String iNDEX) {
		INDEX = iNDEX;
	}
	public Object getRequestJSON() {
		return requestJSON;
	}
	public void setRequestJSON(Object requestJSON) {
		this.requestJSON = requestJSON;
	}
}
