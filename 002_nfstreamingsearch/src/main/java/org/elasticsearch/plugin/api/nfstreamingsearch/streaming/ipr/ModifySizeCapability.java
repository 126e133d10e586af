/*
 * Declares two size-change capability names and the boolean handler that implementers run on an
 * InterProcessorRequest.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

public interface ModifySizeCapability extends Capability {
  public static final String MODIFY_SIZE = "Modify_Size";
  public static final String MODIFY_JOIN_SIZE = "Modify_Join_Size";

  public boolean handleModifySizeCapability(InterProcessorRequest req);

}
