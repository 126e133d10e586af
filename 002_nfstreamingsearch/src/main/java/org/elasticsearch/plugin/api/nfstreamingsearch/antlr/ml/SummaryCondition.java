package org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml;

/**
 * Names the stored model whose summary is shown.
 */
public class SummaryCondition {
	/**
	 * Null until setModel runs; the name is stored exactly as given.
	 */
	private String model;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

}
