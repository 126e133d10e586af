/*
 * Carries merge query details beyond what QueryCondition holds: two string lists, include and
 * exclude maps from a key to a list of strings, and a map from one string to another. Each setter
 * stores the reference it receives as is, with no checks or copying.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.List;
import java.util.Map;

/**
 * 
 * This class extends QueryCondition and contains all the information
 * about merge query 
 *
 */
public class MergeCondition extends QueryCondition{
	
	/**
	 * All five fields stay null until their setters run, so every getter can return null.
	 */
	private List<String> mergeFields;
	private List<String> resultFields;
	private Map<String, List<String>> includeMap;
	private Map<String, List<String>> excludeMap;
	private Map<String, String> firstLastMap;
	
	//set fields 
	public void setMergeFields(List<String> mergeFields) {
		this.mergeFields = mergeFields;
	}
	public List<String> getMergeFields(){
		return this.mergeFields;
	}
	
	public void setResultFields(List<String> resultFields) {
		this.resultFields = resultFields;
	}
	public List<String> getResultFields(){
		return this.resultFields;
	}

	public void setIncludeMap(Map<String, List<String>> includeMap) {
		this.includeMap = includeMap;		
	}
	public Map<String, List<String>> getIncludeMap(){
		return this.includeMap;
	}
	
	public void setExcludeMap(Map<String, List<String>> excludeMap) {
		this.excludeMap = excludeMap;
	}
	public Map<String, List<String>> getExcludeMap(){
		return this.excludeMap;
	}

	public void setFirstLastMap(Map<String, String> firstLastMap) {
		this.firstLastMap = firstLastMap; 
	}
	public Map<String, String> getFirstLastMap(){
		return this.firstLastMap;
	}
}
