/*
 * Holds one query string, which QueryObject.setQuery keeps equal to its own query.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

public class QueryCondition {
	public String queryString;

}
