// Stand-in for the host's API: the group repository type's name.
package org.sonatype.nexus.repository.types;

public final class GroupType
{
  public static final String NAME = "group";

  private GroupType() {
  }
}
