/*
 * Carries the one field name an mvcombine step is given, set by the parser and read back
 * unchanged.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

public class MvcombineCondition extends QueryCondition {
	private String fieldName;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
