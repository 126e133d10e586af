/*
 * Per-query streaming state: counters, status, lifecycle state, query context, the request chain
 * being run and its debug data. getPerfData and getDebugData turn that state into the strings that
 * NFSearchResponse includes in its output.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.MultiSearchRequestChain;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;

public class StreamSession {
    // Stream session state
    public String requestId;
    public long startTime;
    public long lastAccessTime;
    /**
     * Starts zeroed; NFSearchResponse shows this same object, not a copy.
     */
    public StreamStats stat = new StreamStats();
    public QueryCtx.QueryStatus qs;

    public enum StreamState {
	SETUP("Setup"), EXECUTING("Executing"), PENDINGCANCEL("PendingCancel"), TERMINATING("Terminating");
	public String label = "";

	StreamState(String label) {
	    this.label = label;
	}

	public String getLabel() {
	    return this.label;
	}
    }

    public StreamState state;
    public QueryCtx qc;
	private MultiSearchRequestChain msrc;
	public SessionDebugData dd = new SessionDebugData();

    public StreamSession() {
	// Every new session starts in SETUP.
	this.state = StreamState.SETUP;
    }

	public MultiSearchRequestChain getMsrc() {
		return msrc;
	}

	public void setMsrc(MultiSearchRequestChain msrc) {
		this.msrc = msrc;
	}

	/**
	 * For a fresh session this yields curExeLoopNum:0,curProcessor:null.
	 */
	public String getDebugData() {
		StringBuilder sb = new StringBuilder();
		sb.append("curExeLoopNum:" + this.dd.curExeLoopNum);
		sb.append(",curProcessor:" + this.dd.curProcessor);
		return sb.toString();
	}


	/**
	 * Walks the chain from its head through getRequestChainNext and appends one
	 * name::exeStartTS:...,outHitsTotal:...; segment per processor, so two processors give two
	 * semicolon-ended segments. With no chain or no head, the result is empty.
	 */
	public String getPerfData() {
		StringBuilder sb = new StringBuilder();
		if (msrc != null) {

			QueryConstructProcessor qcp = msrc.getHead();
			if (qcp != null) {
				while (qcp != null) {
					ProcessorPerfData pp = qcp.getProcessorPerf();
					sb.append(qcp.getConstructName() + "::");
					sb.append("exeStartTS:" + pp.exeStartTS);
					sb.append(",exeEndTS:" + pp.exeEndTS);
					sb.append(",durationTotal:" + pp.durationTotal);
					sb.append(",ingestedHitsLastIteration:" + pp.ingestedHitsLastIteration);
					sb.append(",ingestedHitsTotal:" + pp.ingestedHitsTotal);
					sb.append(",outHitsLastIteration:" + pp.outHitsLastIteration);
					sb.append(",outHitsTotal:" + pp.outHitsTotal);
					sb.append(";");
					qcp = (QueryConstructProcessor) qcp.getRequestChainNext();
				}
			}
		}
		return sb.toString();
	}
}
