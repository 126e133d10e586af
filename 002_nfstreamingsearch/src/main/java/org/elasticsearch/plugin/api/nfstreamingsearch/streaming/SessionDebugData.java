/*
 * Loop number and current processor name that StreamSession.getDebugData reports.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

public class SessionDebugData {
	public int curExeLoopNum;
	public String curProcessor;
}
