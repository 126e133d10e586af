package org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml;

/**
 * fit: the algorithm, the field it predicts, the fields it learns from and the model name ("" when
 * no into is given).
 */
public class FitCondition {
	private String algorithm;
	private String predictionField;
	/**
	 * The setter keeps the caller's array itself, so later changes to it show here.
	 */
	private String[] listOfFields;
	private String modelName;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getPredictionField() {
		return predictionField;
	}

	public void setPredictionField(String predictionField) {
		this.predictionField = predictionField;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public String[] getListOfFields() {
		return listOfFields;
	}

	public void setListOfFields(String[] listOfFields) {
		this.listOfFields = listOfFields;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

}
