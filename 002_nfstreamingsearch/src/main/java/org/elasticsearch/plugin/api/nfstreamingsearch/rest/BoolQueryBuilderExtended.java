/*
 * Wraps one BoolQueryBuilder so its filter, must and must-not clauses can be read, removed by
 * position, or added from another clause list. The remove methods delete through the lists that
 * the builder's own accessors return. The add methods return the wrapped builder, so calls can be
 * chained on the same query.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class BoolQueryBuilderExtended {
	private BoolQueryBuilder boolQueryBuilder;

	public BoolQueryBuilder getBoolQueryBuilder() {
		return boolQueryBuilder;
	}

	public BoolQueryBuilderExtended(BoolQueryBuilder qb) {

		this.boolQueryBuilder = qb;
	}

	/**
	 * Removes the filter clause at position i. i must be from 0 to size-1, or the list throws
	 * IndexOutOfBoundsException. removeMust and removeMustNot follow the same rule.
	 */
	public BoolQueryBuilder removeFilter(int i) {
		boolQueryBuilder.filter().remove(i);
		return boolQueryBuilder;
	}

	public BoolQueryBuilder removeMust(int i) {
		boolQueryBuilder.must().remove(i);
		return boolQueryBuilder;
	}

	public BoolQueryBuilder removeMustNot(int i) {
		boolQueryBuilder.mustNot().remove(i);
		return boolQueryBuilder;
	}

	public List<QueryBuilder> getMust() {
		return boolQueryBuilder.must();

	}

	public List<QueryBuilder> getMustNot() {
		return boolQueryBuilder.mustNot();
	}

	public List<QueryBuilder> getFilter() {
		return boolQueryBuilder.filter();
		
	}

	/**
	 * Adds only the match-phrase queries from filterList as filter clauses, in list order, and
	 * skips every other type. For [term, match_phrase, exists], only the second is added. An empty
	 * list leaves the builder unchanged.
	 */
	public BoolQueryBuilder addMatchPhrase(List<QueryBuilder> filterList) {
		for (int i = 0; i < filterList.size(); i++) {
			if(filterList.get(i) instanceof MatchPhraseQueryBuilder) {
				boolQueryBuilder = boolQueryBuilder.filter(filterList.get(i));				
			}			
		}
		return boolQueryBuilder;
	}
	
	/**
	 * Adds every entry as a must-not clause, in order, with no type check.
	 */
	public BoolQueryBuilder addMustNot(List<QueryBuilder> mustNotList) {

		for (int i = 0; i < mustNotList.size(); i++) {
			boolQueryBuilder = boolQueryBuilder.mustNot(mustNotList.get(i));
		}
		return boolQueryBuilder;
	}
	
	/**
	 * Makes the same pass as addMatchPhrase, but keeps only exists queries.
	 */
	public BoolQueryBuilder addExistFilter(List<QueryBuilder> filterList) {
		for (int i = 0; i < filterList.size(); i++) {
			if(filterList.get(i) instanceof ExistsQueryBuilder) {
				boolQueryBuilder = boolQueryBuilder.filter(filterList.get(i));				
			}			
		}
		return boolQueryBuilder;

}
}
