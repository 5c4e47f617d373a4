// Stand-in for the host's API: a group repository's members.
package org.sonatype.nexus.repository.group;

import java.util.List;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;

@Facet.Exposed
public interface GroupFacet
    extends Facet
{
  /**
   * The members in their configured order.
   */
  List<Repository> members();

  /**
   * The members, each member group replaced by its own leaf members.
   */
  List<Repository> leafMembers();

  /**
   * The members and, after each member group, its own members, all the way down.
   */
  List<Repository> allMembers();

  void invalidateGroupCaches();
}
