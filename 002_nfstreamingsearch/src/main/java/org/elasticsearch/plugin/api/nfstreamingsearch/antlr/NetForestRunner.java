/*
 * Parses NetForest query text with the ANTLR lexer and parser and builds its result through a
 * NetForestWalker registered as a parse listener, so the walker does its work while program()
 * runs. Each run method sets up a new parser, which also replaces errorListener. After parsing,
 * any collected error strings are joined into one NFSearchException instead of returning the
 * walker's result. runTempIndex also hands methodtype, the node client and scriptField to the
 * walker and returns a CompoundQueryObject.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.CollectionErrorListener;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.CompoundQueryObject;

public class NetForestRunner {

	/**
	 * The listener of the latest parse: each parse gets a new one, so errors of an earlier
	 * parse by this instance are not reported again.
	 */
	private CollectionErrorListener errorListener = new CollectionErrorListener();
	/**
	 * Only runTempIndex reads this; run and runTest build the walker with its no-argument
	 * constructor.
	 */
	private boolean methodtype = false;
	/**
	 * Every run method passes this to the walker through setAppendMessage before parsing starts.
	 */
	private boolean appendMessage = false;

	public NetForestRunner() {

	}

	public NetForestRunner(boolean method) {
		this.methodtype = method;
	}

	public NetForestRunner(boolean method, boolean appendMessage) {
		this.methodtype = method;
		this.appendMessage = appendMessage;
	}

	/**
	 * Loads sourcePath as a system class-path resource and parses it the same way run does.
	 */
	public QueryObject runTest(String sourcePath) throws NFSearchException, IOException {
		NetForestParser parser = setupParser(sourcePath);
		NetForestWalker netForestWalker = new NetForestWalker();
		netForestWalker.setAppendMessage(appendMessage);
		parser.addParseListener(netForestWalker);
		// The walker must be added before program(), the start rule, so that it receives parse
		// events as the input is matched.
		parser.program();
		// Errors are checked only after the whole input is parsed; the walker's result is thrown
		// away if any error was reported.
		List<String> errors = errorListener.getErrorStrings();
		if (!errors.isEmpty()) {
			throw new NFSearchException(errors.toString());
		}
		return netForestWalker.getResult();
	}

	public QueryObject run(String query) throws NFSearchException {
		NetForestParser parser = setupParserForQuery(query);
		NetForestWalker netForestWalker = new NetForestWalker();
		netForestWalker.setAppendMessage(appendMessage);
		parser.addParseListener(netForestWalker);
		parser.program();
		List<String> errors = errorListener.getErrorStrings();
		if (!errors.isEmpty()) {
			throw new NFSearchException(errors.toString());
		}
		return netForestWalker.getResult();
	}

	public CompoundQueryObject runTempIndex(String query, NodeClient client, boolean scriptField)
			throws NFSearchException {
		NetForestParser parser = setupParserForQuery(query);
		NetForestWalker netForestWalker = new NetForestWalker(methodtype, client, scriptField);
		netForestWalker.setAppendMessage(appendMessage);
		parser.addParseListener(netForestWalker);
		parser.program();
		List<String> errors = errorListener.getErrorStrings();
		if (!errors.isEmpty()) {
			throw new NFSearchException(errors.toString());
		}
		return netForestWalker.getCompoundQueryObjectResult();
	}

	/**
	 * Swaps the default error listeners of both lexer and parser for one new
	 * CollectionErrorListener, so lexing and parsing errors of this query end up in a single list.
	 */
	private NetForestParser setupParserForQuery(String query) {
		CharStream stream = new ANTLRInputStream(query);
		NetForestLexer lexer = new NetForestLexer(stream);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		NetForestParser parser = new NetForestParser(tokens);
		errorListener = new CollectionErrorListener();
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		return parser;
	}

	/**
	 * Resolves programPath through the system class loader, not this class's own loader.
	 */
	public NetForestParser setupParser(String programPath) throws IOException {
		InputStream is = ClassLoader.getSystemResourceAsStream(programPath);
		return setupParser(is);
	}

	/**
	 * Reads the stream for the lexer and returns a parser that has not started, so callers can
	 * attach listeners before calling program().
	 */
	public NetForestParser setupParser(InputStream is) throws IOException {
		CharStream cs = new ANTLRInputStream(is); // load input program
		errorListener = new CollectionErrorListener();
		NetForestLexer lexer = new NetForestLexer(cs);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		return new NetForestParser(tokens);
	}
}
