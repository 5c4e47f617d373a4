// Stand-in for the host's API: the id of a stored entity.
package org.sonatype.nexus.common.entity;

public class EntityId
{
  private final String value;

  public EntityId(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
