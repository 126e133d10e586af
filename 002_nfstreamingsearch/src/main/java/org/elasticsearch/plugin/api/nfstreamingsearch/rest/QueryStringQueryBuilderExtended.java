/*
 * Query string query builder that also keeps its own copy of the query text; getQuery reads the
 * text held by the parent builder.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import org.elasticsearch.index.query.QueryStringQueryBuilder;

public class QueryStringQueryBuilderExtended extends QueryStringQueryBuilder {
	private String query;

	public QueryStringQueryBuilderExtended(String queryString) {
		super(queryString);
		this.query = queryString;
	}

	public void setQuery(String queryString) {
		this.query = queryString;
	}
	
	public String getQuery() {
		return this.queryString();
	}

}
