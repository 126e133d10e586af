/*
 * Declares the main-query-data capability name and the boolean handler that implementers run on a
 * request.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

public interface MainQueryDataCapability extends Capability {

  public static final String MAIN_QUERY_DATA = "Main_Query_Data";

  public boolean handleMainQueryDataCapability(InterProcessorRequest req);

}
