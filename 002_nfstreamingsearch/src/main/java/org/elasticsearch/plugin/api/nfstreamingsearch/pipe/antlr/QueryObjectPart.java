/*
 * Tags one stage with a QueryObjectType and carries its condition as an untyped Object.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr;

public class QueryObjectPart {
	
	public static enum QueryObjectType {QUERY, REX, EVAL, DEDUP, PREJOIN, JOIN, STATS, TABLE, DOCSTATS, STREAMSTATS, MULTIQUERYREXEVAL, LOOKUP, WHERE, NOMV, MAKEMV, MVCOMBINE, MVEXPAND, PREAPPEND, APPEND, SORT, MERGE,    
		                                    TOP, FETCH, FETCHLOG, LOKI, FIT, APPLY, CLASSIFICATIONSTATISTICS, CONFUSIONMATRIX, SUMMARY, LISTMODELS, DELETEMODEL, SAMPLE, QUERYAGGREGATION};

	private QueryObjectType queryTypeName;

	public QueryObjectType getQueryTypeName() {
		return queryTypeName;
	}

	public void setQueryTypeName(QueryObjectType queryTypeName) {
		this.queryTypeName = queryTypeName;
	}

	/**
	 * Null until set. Each processor constructor casts it to its own condition class, so a part
	 * whose object has another class fails there with ClassCastException.
	 */
	private Object queryObject = null;

	public Object getQueryObject() {
		return queryObject;
	}

	public void setQueryObject(Object queryObject) {
		this.queryObject = queryObject;
	}
}
