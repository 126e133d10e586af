/*
 * Describes one computed field: its name, the Elasticsearch Script that yields it, and two flags,
 * isRex and ignoreFailure.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import org.elasticsearch.script.Script;

public class ScriptedField {

	/**
	 * Both flags default to false until set.
	 */
	private boolean isRex;
	private boolean ignoreFailure;
	private String fieldName;
	private Script script;

	public boolean isIgnoreFailure() {
		return ignoreFailure;
	}

	public void setIgnoreFailure(boolean ignoreFailure) {
		this.ignoreFailure = ignoreFailure;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public boolean isRex() {
		return isRex;
	}

	public void setRex(boolean isRex) {
		this.isRex = isRex;
	}

}
