/*
 * Three counters for a stream (total, processed and matched), written as strings in the Stats
 * block of NFSearchResponse.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

public class StreamStats {

	public long totalCount;
	public long processedCount;
	public long matchedCount;

	public StreamStats(long tc, long pc, long mc) {
		this.totalCount = tc;
		this.processedCount = pc;
		this.matchedCount = mc;
	}

	public StreamStats() {
		this.totalCount = 0;
		this.processedCount = 0;
		this.matchedCount = 0;
	}
}
