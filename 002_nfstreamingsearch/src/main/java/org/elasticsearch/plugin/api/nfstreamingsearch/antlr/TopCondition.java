/*
 * Holds two field lists, topFields and byFields, and an int limit, each set separately.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.ArrayList;

public class TopCondition {

	/**
	 * Both lists start null rather than empty, so a read before they are set yields null.
	 */
	private ArrayList<String> byFields = null;
	private ArrayList<String> topFields = null;
	private int limit;

	/**
	 * Called setByField although it sets the whole byFields list.
	 */
	public void setByField(ArrayList<String> byFields) {
		this.byFields = byFields;
	}

	public void setTopFields(ArrayList<String> topFields) {
		this.topFields = topFields;
	}

	/**
	 * Stays 0 when never set.
	 */
	public void setLimit(int topLimit) {
		this.limit = topLimit;
	}

	public int getLimit() {
		return limit;
	}

	public ArrayList<String> getByFields() {
		return byFields;
	}

	public ArrayList<String> getTopFields() {
		return topFields;
	}

}
