// Stand-in for the host's API: a component the host's search found.
package org.sonatype.nexus.repository.search;

public class ComponentSearchResult
{
  private String name;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
