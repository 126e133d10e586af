/*
 * Holds the base capability names as string constants, which each sub-interface inherits alongside
 * its own names.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

public interface Capability {
  public static final String SORT = "Sort";
  public static final String CAP_SEARCH_INDEX = "Search_index";
  public static final String DATA = "Data";
  public static final String SIZE = "Size";
}
