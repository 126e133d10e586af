/*
 * Carries the parts of one parsed query: its text, a QueryCondition, optional dedup and lookup
 * conditions, and lists of scripted fields and join conditions. The run methods of NetForestRunner
 * return it from the walker.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.ArrayList;
import java.util.List;

public class QueryObject {

	private String query;

	/**
	 * Created up front so setQuery can write into it; after setQueryCondition, later setQuery
	 * calls write into the new object.
	 */
	private QueryCondition queryCondition = new QueryCondition();
	/**
	 * Both conditions stay null until set, so readers must allow for null.
	 */
	private DedupCondition dedupCondition;
	private LookupCondition lookupCondition;
	/**
	 * Both lists start empty, not null, so callers can add to the returned list; the setters
	 * replace the list object itself.
	 */
	private List<ScriptedField> scriptedFieldList = new ArrayList<ScriptedField>();
	private List<JoinCondition> joinConditionList = new ArrayList<JoinCondition>();

	public String getQuery() {
		return query;
	}

	/**
	 * Also copies the text into queryCondition.queryString, so the two stay equal unless that
	 * field is changed directly.
	 */
	public void setQuery(String query) {
		this.query = query;
		queryCondition.queryString = query;
	}

	public List<ScriptedField> getScriptedFieldList() {
		return scriptedFieldList;
	}

	public void setScriptedFieldList(List<ScriptedField> scriptedFieldList) {
		this.scriptedFieldList = scriptedFieldList;
	}

	public DedupCondition getDedupCondition() {
		return dedupCondition;
	}

	public void setDedupCondition(DedupCondition dedupCondition) {
		this.dedupCondition = dedupCondition;
	}

	public List<JoinCondition> getJoinConditionList() {
		return joinConditionList;
	}

	public void setJoinConditionList(List<JoinCondition> joinConditionList) {
		this.joinConditionList = joinConditionList;
	}

	public LookupCondition getLookupCondition() {
		return lookupCondition;
	}

	public void setLookupCondition(LookupCondition lookupCondition) {
		this.lookupCondition = lookupCondition;
	}

	public QueryCondition getQueryCondition() {
		return queryCondition;
	}

	public void setQueryCondition(QueryCondition queryCondition) {
		this.queryCondition = queryCondition;
	}

}
