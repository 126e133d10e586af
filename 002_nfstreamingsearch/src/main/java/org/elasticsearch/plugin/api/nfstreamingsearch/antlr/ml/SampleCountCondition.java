/*
 * Holds a docCount and a sampleFunction as strings; the fields are package-private, so classes in
 * this package can read them without the getters.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml;

public class SampleCountCondition {

	String docCount;
	String sampleFunction;

	public String getDocCount() {
		return docCount;
	}

	public void setDocCount(String docCount) {
		this.docCount = docCount;
	}

	public String getSampleFunction() {
		return sampleFunction;
	}

	public void setSampleFunction(String sampleFunction) {
		this.sampleFunction = sampleFunction;
	}

}
