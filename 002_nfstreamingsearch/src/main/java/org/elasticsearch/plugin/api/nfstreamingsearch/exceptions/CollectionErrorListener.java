/*
 * Collects ANTLR syntax errors instead of printing them, then turns them into messages for users.
 * syntaxError stores each report as a SyntaxError, building an InlineRecognitionException when
 * ANTLR passes none. getErrorStrings then formats each stored error with its line and column and
 * adds a hint for rex or eval contexts.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.exceptions;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFConstructVar;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.UserMessages;

public class CollectionErrorListener extends BaseErrorListener {

	private final List<SyntaxError> errors = new ArrayList<>();
	private final List<String> errorStrings = new ArrayList<>();
	

	public List<SyntaxError> getErrors() {
		return errors;
	}

	/**
	 * If an offending token, lowercased, is in NFConstructVar.constructVariableList, the loop
	 * stops at that error and one construct-variable message is added at the end. Errors before it
	 * are kept. Example: errors A and B where B's token matches give A's message followed by the
	 * construct-variable message.
	 */
	public List<String> getErrorStrings() {

		Boolean constructVarFound = false;

		for (SyntaxError error : errors) {
			StringBuilder errorMessage = new StringBuilder(error.getMessage());
			
			if (error.getOffendingToken() != null
					&& NFConstructVar.constructVariableList.contains(error.getOffendingToken().getText().toLowerCase())) {
				constructVarFound = true;
				break;
			}
			
			
			if (error.getOffendingToken() != null) {
				errorMessage.append(" ,at line no: " + error.getOffendingToken().getLine());
				errorMessage.append(" and at char no: " + error.getOffendingToken().getCharPositionInLine() + ". \n");
			}

			// The first child of the failing rule's context holds the command word; only the exact
			// texts rex and eval add a hint.
			if (error.getCtx() != null && error.getCtx().getChildCount() > 0 && error.getCtx().getChild(0) != null) {
				if (error.getCtx().getChild(0).getText().equals("rex")) {
					errorMessage.append(UserMessages.REX_MSG.getMessageString());
				} else if (error.getCtx().getChild(0).getText().equals("eval")) {
					errorMessage.append(UserMessages.EVAL_MSG.getMessageString());
				}
			}

			errorStrings.add(errorMessage.toString());
		}

		if (constructVarFound) {
			errorStrings.add(UserMessages.CONSTRUCT_VAR_MSG.getMessageString());
		}

		return errorStrings;
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		if (e == null) {
			// the parser reports inline-recovered errors without an exception
			e = new InlineRecognitionException(msg, recognizer, ((Parser) recognizer).getInputStream(),
					((Parser) recognizer).getContext(), (Token) offendingSymbol);
		}
		// The exception is kept with the message so that getErrorStrings can later read the
		// offending token and rule context.
		errors.add(new SyntaxError(msg, e));
	};

}
