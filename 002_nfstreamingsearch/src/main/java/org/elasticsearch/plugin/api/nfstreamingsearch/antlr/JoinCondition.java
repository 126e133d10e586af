package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * This class extends QueryCondition and contains all the information
 * about join query 
 *
 */
public class JoinCondition extends QueryCondition{
	/**
	 * Type of the join like (OUTER|INNER|LEFT|RIGHT...)
	 */
	private String jointype;
	/**
	 * Set for overriding fields from child query.
	 */
	private Set<String> overridefield=new HashSet<String>();
	
	/**
	 * Defaults to 1 until a value is set.
	 */
	private int maxmatch=1;
	
	private String joinColumn;
	
	private String joinQuery;
	
	/**
	 * Defaults to 1 until a value is set.
	 */
	private int joinAlias=1;

	/**
	 * @return the join type
	 */
	public String getJointype() {
		return jointype;
	}

	/**
	 * @param jointype the join type to set
	 */
	public void setJointype(String jointype) {
		this.jointype = jointype;
	}

	/**
	 * @return the joinAlias
	 */
	public int getJoinAlias() {
		return joinAlias;
	}

	/**
	 * @param joinAlias the joinAlias to set
	 */
	public void setJoinAlias(int joinAlias) {
		this.joinAlias = joinAlias;
	}

	/**
	 * @return the maxmatch
	 */
	public int getMaxmatch() {
		return maxmatch;
	}

	/**
	 * @param maxmatch the maxmatch to set
	 */
	public void setMaxmatch(int maxmatch) {
		this.maxmatch = maxmatch;
	}

	/**
	 * @return the overridefields
	 */
	public Set<String> getOverridefield() {
		return overridefield;
	}

	/**
	 * @param overridefield the overridefields to set
	 */
	public void setOverridefield(String[] overridefield) {
		// Each incoming name has its double quotes stripped before it is added, so "a" and a count
		// as one field; repeated calls add to the set and never clear it.
		for(int i=0;i<overridefield.length;i++){
			this.overridefield.add(overridefield[i].replace("\"", ""));
		}
	}

	/**
	 * @return the joinColumn
	 */
	public String getJoinColumn() {
		return joinColumn;
	}

	/**
	 * @param joinColumn the joinColumn to set
	 */
	public void setJoinColumn(String joinColumn) {
		this.joinColumn = joinColumn;
	}

	/**
	 * @return the joinQuery
	 */
	public String getJoinQuery() {
		return joinQuery;
	}

	/**
	 * @param joinQuery the joinQuery to set
	 */
	public void setJoinQuery(String joinQuery) {
		this.joinQuery = joinQuery;
	}
}
