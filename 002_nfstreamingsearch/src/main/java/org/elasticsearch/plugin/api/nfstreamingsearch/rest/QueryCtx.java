/*
 * Holds the per-request settings and status of one streaming query: request id, start time, window
 * size, operation, user, status, log level and the MaxDocs limit. Its constructor fills in usable
 * defaults, so a context exists before request parameters are applied.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.util.UUID;

import org.apache.logging.log4j.Level;

public class QueryCtx {
	public enum QueryOP {
		EXECUTE("Execute"), EXECUTESYNC("ExecuteSync"), UPDATEPROGRESS("UpdateProgress"), CANCEL("Cancel"),
		CHECKCANCEL("CheckCancel");

		public String label = "";

		QueryOP(String label) {
			this.label = label;
		}

		public String getLabel() {
			return this.label;
		}

		/**
		 * Matches the exact, case-sensitive label; any unknown label falls back to EXECUTE instead
		 * of failing.
		 */
		public static QueryOP valueOfLabel(String label) {
			for (QueryOP v : values()) {
				if (v.label.equals(label)) {
					return v;
				}
			}
			return EXECUTE;
		}
	}

	public enum QueryStatus {
		PROCESSING("Processing"), COMPLETED("Completed"), ERROR("Error"), CANCEL("Cancelled");

		public String label = "";

		QueryStatus(String label) {
			this.label = label;
		}

		public String getLabel() {
			return this.label;
		}
	}

	private String requestId;
	private long queryStartTime;
	private int queryWinSize; // this is the number of items to fetch at a time
	private QueryOP queryOP;
	private String user;// the user performing the search
	private QueryStatus qs;
	private Level lvl; // current log level
	private boolean hasMaxDocs;
	private int maxDocs = 100; // the MaxDocs request parameter

	/**
	 * Defaults are a random_ prefixed UUID as request id, the start time in epoch milliseconds, a
	 * window of 1000, operation EXECUTE, status PROCESSING and log level ERROR; hasMaxDocs stays
	 * false and maxDocs stays 100.
	 */
	public QueryCtx() {
		UUID uuid = UUID.randomUUID();
		this.requestId = "random_" + uuid.toString();
		this.queryStartTime = System.currentTimeMillis();
		this.queryWinSize = 1000;
		this.queryOP = QueryOP.EXECUTE;
		this.qs = QueryStatus.PROCESSING;
		this.user = "defaultUser";
		this.setLvl(Level.ERROR); // default log level
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		// Ids are stored lowercased, so ABC and abc name the same request.
		this.requestId = requestId.toLowerCase();
	}

	public long getQueryStartTime() {
		return queryStartTime;
	}

	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}

	public int getQueryWinSize() {
		return queryWinSize;
	}

	public void setQueryWinSize(int queryWinSize) {
		this.queryWinSize = queryWinSize;
	}

	public QueryOP getQueryOP() {
		return queryOP;
	}

	public void setQueryOP(QueryOP queryOP) {
		this.queryOP = queryOP;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public QueryStatus getQs() {
		return qs;
	}

	public void setQs(QueryStatus qs) {
		this.qs = qs;
	}

	public Level getLvl() {
		return lvl;
	}

	public void setLvl(Level lvl) {
		this.lvl = lvl;
	}

	/**
	 * Tells whether the request gave maxDocs; maxDocs holds 100 until it is set.
	 */
	public boolean hasMaxDocs() {
		return hasMaxDocs;
	}

	public void setHasMaxDocs(boolean hasMaxDocs) {
		this.hasMaxDocs = hasMaxDocs;
	}

	public int getMaxDocs() {
		return maxDocs;
	}

	public void setMaxDocs(int maxDocs) {
		this.maxDocs = maxDocs;
	}
}
