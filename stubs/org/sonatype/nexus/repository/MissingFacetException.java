// Stand-in for the host's API: thrown when a repository holds no facet of the asked type.
package org.sonatype.nexus.repository;

public class MissingFacetException
    extends RuntimeException
{
  public MissingFacetException(final Repository repository, final Class<?> type) {
    super("Missing facet " + type.getName() + " on repository " + repository.getName());
  }
}
