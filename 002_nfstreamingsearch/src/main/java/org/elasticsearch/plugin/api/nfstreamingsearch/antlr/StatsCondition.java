/*
 * Holds one statistics request: a function name, the column it applies to, an output alias, the
 * columns to group by, a float statsPercValue and a span. Each part is set on its own through
 * setters, and nothing is checked here.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.List;

public class StatsCondition {

	private String statsFunction;
	private String statsColumn;
	private String statsAlias;
	/**
	 * Null until set; the list given is stored as is.
	 */
	private List<String> statsByColumn;
	/**
	 * Stays 0.0f when never set.
	 */
	private float statsPercValue;
	/**
	 * Stored as text; nothing here parses it.
	 */
	private String span;

	public String getStatsFunction() {
		return statsFunction;
	}

	public void setStatsFunction(String statsFunction) {
		this.statsFunction = statsFunction;
	}

	public String getStatsColumn() {
		return statsColumn;
	}

	public void setStatsColumn(String statsColumn) {
		this.statsColumn = statsColumn;
	}

	public String getStatsAlias() {
		return statsAlias;
	}

	public void setStatsAlias(String statsAlias) {
		this.statsAlias = statsAlias;
	}

	public List<String> getStatsByColumn() {
		return statsByColumn;
	}

	public void setStatsByColumn(List<String> statsByColumn) {
		this.statsByColumn = statsByColumn;
	}

	public float getStatsPercValue() {
		return statsPercValue;
	}

	public void setStatsPercValue(float statsPercValue) {
		this.statsPercValue = statsPercValue;
	}

	public String getSpan() {
		return span;
	}

	public void setSpan(String span) {
		this.span = span;
	}

}
