/*
 * Declares the search-on-indices capability name and its boolean handler for an
 * InterProcessorRequest.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

public interface SearchIndexCapability extends Capability {

  public static final String SEARCH_ON_INDICES = "SearchOnIndices";

  public boolean handleSearchIndexCapability(InterProcessorRequest req);
}
