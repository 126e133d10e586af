/*
 * Keeps one process-wide flag that starts false and, once set, stays true; volatile makes the
 * change visible across threads.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

public class ChainExecutionUtil {

  private static volatile boolean lastChainExecuted = false;

  public static boolean isLastChainExecuted() {
    return lastChainExecuted;
  }

  public static void setLastChainExecuted() {
    lastChainExecuted = true;
  }



}
