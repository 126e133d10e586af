package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;

/**
 * log4j logger with "{}" parameters that prefixes each message with the current request's log
 * context. A request's own level (query_context.log_level) lets its debug or info messages through
 * even when log4j is set higher, so one query can be traced.
 */
public class NFLogger {

	/**
	 * The request a thread works for; inherited by threads it starts.
	 */
	public static final InheritableThreadLocal<LogContext> logctx = new InheritableThreadLocal<>();

	public static class LogContext {
		private final String requestId;
		private final QueryCtx.QueryOP queryOP;
		private final Level lvl;
		private String currProcessor;

		public LogContext(String requestId, QueryCtx.QueryOP queryOP, Level lvl) {
			this.requestId = requestId;
			this.queryOP = queryOP;
			this.lvl = lvl;
		}

		@Override
		public String toString() {
			// With no operation this gives "[r1][][sort] ". Without a processor, the third bracket
			// is left out.
			return "[" + requestId + "][" + (queryOP == null ? "" : queryOP.getLabel()) + "]"
					+ (currProcessor == null ? "" : "[" + currProcessor + "]") + " ";
		}
	}

	private final ExtendedLogger logger;

	NFLogger(Logger logger) {
		// The cast needs an ExtendedLogger, which log4j-core loggers are. logMessage below depends
		// on it.
		this.logger = (ExtendedLogger) logger;
	}

	public LogContext getLogCtx(String requestId, QueryCtx.QueryOP queryOP, Level lvl) {
		return new LogContext(requestId, queryOP, lvl);
	}

	/**
	 * Names the processor now running in this thread's request, for the message prefix.
	 */
	public void setCurrProcessor(String processorName) {
		LogContext ctx = logctx.get();
		if (ctx != null) {
			// Child threads inherit this same LogContext object, so setting the processor in one
			// thread changes the prefix for all of them.
			ctx.currProcessor = processorName;
		}
	}

	public void debug(String msg, Object... params) {
		log(Level.DEBUG, msg, params);
	}

	public void info(String msg, Object... params) {
		log(Level.INFO, msg, params);
	}

	public void warn(String msg, Object... params) {
		log(Level.WARN, msg, params);
	}

	public void warning(String msg, Throwable t) {
		log(Level.WARN, msg, t);
	}

	public void error(String msg, Object... params) {
		log(Level.ERROR, msg, params);
	}

	/**
	 * A trailing Throwable without its own "{}" is logged as the exception.
	 */
	private void log(Level level, String msg, Object... params) {
		LogContext ctx = logctx.get();
		// isMoreSpecificThan includes equal levels. With a request level of DEBUG, DEBUG and
		// everything above it pass.
		boolean requested = ctx != null && ctx.lvl != null && level.isMoreSpecificThan(ctx.lvl);
		if (!requested && !logger.isEnabled(level)) {
			return;
		}
		ParameterizedMessage pm = new ParameterizedMessage(msg, params);
		// The prefix forces eager formatting into a SimpleMessage. Without a context, the
		// ParameterizedMessage is passed on as it is.
		Message m = ctx == null ? pm : new SimpleMessage(ctx + pm.getFormattedMessage());
		// Passing NFLogger's class name as the FQCN makes log4j report the caller's location, not
		// this wrapper's.
		logger.logMessage(NFLogger.class.getName(), level, null, m, pm.getThrowable());
	}
}
