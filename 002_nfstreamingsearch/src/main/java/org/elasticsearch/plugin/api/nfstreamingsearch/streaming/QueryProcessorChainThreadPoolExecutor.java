/*
 * Thread pool for request-chain work that sets the logging context of each task's request on the
 * worker thread before the task runs, and clears it afterwards. beforeExecute unwraps the
 * submitted Runnable through JobDiscoverer. Only a MultiSearchRequestChain gets a context, built
 * from the request id, operation and log level of its session's QueryCtx. afterExecute removes
 * that context so a pooled thread does not carry one request's context into the next task.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.plugin.api.nfstreamingsearch.request.MultiSearchRequestChain;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

public class QueryProcessorChainThreadPoolExecutor extends ThreadPoolExecutor
{

    private static final NFLogger logger = NFLogManager.getLogger(QueryProcessorChainThreadPoolExecutor.class);
    private static InheritableThreadLocal<NFLogger.LogContext> logctx;

    public QueryProcessorChainThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
	super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
    
    /**
     * Task found by beforeExecute; afterExecute reads it to decide whether a context must be
     * removed, then resets it to null.
     */
    private Object task = null;

    /**
     * Clears the log context that beforeExecute set for the task's request.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
	super.afterExecute(r, t);
	if(task!=null && task instanceof MultiSearchRequestChain) {
	    NFLogger.logctx.remove();
	} else {
	    logger.debug("QueryProcessorChainThreadPoolExecutor: task null or not instance of  MultiSearchRequestChain, task: {}", task==null? "null" : task.getClass().getCanonicalName());
	}
	task = null;
    }
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
	
	// Set the log context from the request id and log level of the submitted task.
	super.beforeExecute(t, r);
	try {
	    // A failed lookup is only logged at debug level, and the task still runs.
	    task = JobDiscoverer.findRealTask(r);
	} catch(Exception e) {
	    logger.debug("Exception in beforeExecute: {}", e.getMessage());
	}
	if(task!=null) {
	    if(task instanceof MultiSearchRequestChain) {
		MultiSearchRequestChain msrc = (MultiSearchRequestChain)task;
		StreamSession ss = msrc.getQuery_ss();
		NFLogger.logctx.set(logger.getLogCtx(ss.qc.getRequestId(), ss.qc.getQueryOP(), ss.qc.getLvl()));
	    }else {
		logger.debug("QueryProcessorChainThreadPoolExecutor: task is not instance of  MultiSearchRequestChain, task: {}", task==null? "null" : task.getClass().getCanonicalName());
	    }
	}else {
	    logger.debug("Task by job discoverer is null");
	}
	
    }
    
}
