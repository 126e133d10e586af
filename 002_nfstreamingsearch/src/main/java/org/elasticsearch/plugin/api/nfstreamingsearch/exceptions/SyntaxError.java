package org.elasticsearch.plugin.api.nfstreamingsearch.exceptions;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;

/**
 * One syntax error with its message, kept with the recognizer state of the exception it came from.
 */
public class SyntaxError extends RecognitionException {

	public SyntaxError(String message, RecognitionException e) {
		// A null context passes the cast. A RuleContext that is not a ParserRuleContext throws
		// ClassCastException here.
		super(message, e.getRecognizer(), e.getInputStream(), (ParserRuleContext) e.getCtx());
		setOffendingToken(e.getOffendingToken());
		// Keeps e as the cause, so its stack trace survives under the new message.
		initCause(e);
	}
}
