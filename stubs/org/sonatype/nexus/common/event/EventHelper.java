// Stand-in for the host's API: whether the current thread handles an event replicated from another node.
package org.sonatype.nexus.common.event;

public final class EventHelper
{
  private EventHelper() {
  }

  /**
   * A single node replicates nothing.
   */
  public static boolean isReplicating() {
    return false;
  }
}
