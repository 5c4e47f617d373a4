// Stand-in for the host's API: the group repository type.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class GroupType
    extends Type
{
  public static final String NAME = "group";

  public GroupType() {
    super(NAME);
  }
}
