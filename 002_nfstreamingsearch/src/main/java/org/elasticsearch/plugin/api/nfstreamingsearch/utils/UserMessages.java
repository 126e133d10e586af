/*
 * Holds fixed syntax-help and naming texts for users; each constant wraps one message that
 * getMessageString returns unchanged.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

public enum UserMessages {
	REX_MSG("Syntax for rex is: rex <fieldname>=\"<pattern>\" <fieldname>"),
	EVAL_MSG("Syntax for eval is: eval <fieldname>=<methodname>(<list of parameters>)\n"
			+ "e.g. eval absvalue = abs(-5)"),
	CONSTRUCT_VAR_MSG("Use of function/construct name as variable is strictly prohibited. It's is advised to use some other variable name.");
	
	private final String message;
	
	private UserMessages(String message) {
		this.message = message;
	}
	
	public String getMessageString() {
		return this.message;
	}
}
