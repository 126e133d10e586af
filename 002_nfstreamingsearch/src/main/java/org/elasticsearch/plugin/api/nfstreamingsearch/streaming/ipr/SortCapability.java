/*
 * Declares the sort capability name and handler, plus SortsAsObject, which wraps a list of
 * Elasticsearch sort builders so the list can travel as one object.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

import java.util.List;

import org.elasticsearch.search.sort.SortBuilder;

public interface SortCapability extends Capability {

  public static final String SORTON = "SortOn";

  public boolean handleSortCapability(InterProcessorRequest req);

  public static class SortsAsObject {
    public List<SortBuilder<?>> sbl;

    public SortsAsObject(List<SortBuilder<?>> sbl) {
      this.sbl = sbl;
    }
  }

}
