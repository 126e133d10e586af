package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

/**
 * One condition of an if or case: a field id, an operator and a value, or, when
 * useConditionField is set, a prebuilt condition string.
 */
public class Condition {
	private String id;
	private String operator;
	private String value;
	private String condition;
	/**
	 * This defaults to false, so a new Condition uses id, operator and value until it is set.
	 */
	private boolean useConditionField;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isUseConditionField() {
		return useConditionField;
	}

	public void setUseConditionField(boolean useConditionField) {
		this.useConditionField = useConditionField;
	}
}
