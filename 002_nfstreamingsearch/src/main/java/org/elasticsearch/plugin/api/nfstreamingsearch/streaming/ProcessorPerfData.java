/*
 * Mutable timing and hit counters for one processor in a request chain, with running totals next
 * to last-iteration values; StreamSession reads these fields to build the PerfData string.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

public class ProcessorPerfData {
	public String processorName;
	public long exeStartTS;
	public long exeEndTS;
	public long durationTotal;
	public long ingestedHitsLastIteration;
	public long ingestedHitsTotal;
	public long outHitsLastIteration;
	public long outHitsTotal;

	@Override
	public String toString() {
		// Multi-line dump with one field per line, for logs.
		return "ProcessorPerfData [processorName=" + processorName + ", \n exeStartTS=" + exeStartTS
				+ ", \n exeEndTS=" + exeEndTS + ", \n durationTotal=" + durationTotal + ", \n ingestedHitsLastIteration="
				+ ingestedHitsLastIteration + ", \n ingestedHitsTotal=" + ingestedHitsTotal
				+ ", \n outHitsLastIteration=" + outHitsLastIteration + ", \n outHitsTotal=" + outHitsTotal + "]";
	}
}
