/*
 * Pairs the name of a target variable with the name of its predicted counterpart; both are plain
 * strings and are null until set.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml;

public class ClassificationStatsCondition {
	private String targetVar;
	private String predictedTargetVar;

	public String getTargetVar() {
		return targetVar;
	}

	public void setTargetVar(String targetVar) {
		this.targetVar = targetVar;
	}

	public String getPredictedTargetVar() {
		return predictedTargetVar;
	}

	public void setPredictedTargetVar(String predictedTargetVar) {
		this.predictedTargetVar = predictedTargetVar;
	}

}
