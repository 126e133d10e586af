/*
 * Sort settings built on QueryCondition, so it also carries a queryString: an order, the fields to
 * sort by and a limit.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

public class SortCondition extends QueryCondition {

	private String sortOrder;
	private String[] sortfields;
	private long sortLimit;

	public long getSortLimit() {
		return sortLimit;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * Package-private, unlike the other setters, so only classes in this package can set the
	 * order.
	 */
	void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String[] getSortfields() {
		return sortfields;
	}

	/**
	 * Varargs: callers may pass single fields or an array, and an array is stored as given.
	 */
	public void setSortfields(String... sortfields) {
		this.sortfields = sortfields;
	}

	public void setSortLimit(long sortLimit) {
		this.sortLimit = sortLimit;
	}

}
