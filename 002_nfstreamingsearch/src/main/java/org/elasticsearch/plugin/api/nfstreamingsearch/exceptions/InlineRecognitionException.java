package org.elasticsearch.plugin.api.nfstreamingsearch.exceptions;

import org.antlr.v4.runtime.IntStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Stands for an error the parser recovered from inline, which it reports without an exception.
 */
public class InlineRecognitionException extends RecognitionException {

	/**
	 * RecognitionException's constructor takes no token, so the offending token is set right after
	 * super.
	 */
	public InlineRecognitionException(String message, Recognizer<?, ?> recognizer, IntStream input,
			ParserRuleContext ctx, Token offendingToken) {
		super(message, recognizer, input, ctx);
		setOffendingToken(offendingToken);
	}
}
