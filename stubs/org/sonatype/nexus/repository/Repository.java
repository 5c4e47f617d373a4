// Stand-in for the host's API: a repository with its attached facets.
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

public interface Repository
{
  String getName();

  String getUrl();

  Type getType();

  Format getFormat();

  Configuration getConfiguration();

  void attach(Facet facet) throws Exception;

  <T extends Facet> T facet(Class<T> type) throws MissingFacetException;

  <T extends Facet> Optional<T> optionalFacet(Class<T> type);
}
