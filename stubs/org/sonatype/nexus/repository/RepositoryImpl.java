// Stand-in for the host's API: the repository the start creates; facets are looked up by type.
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

public class RepositoryImpl
    implements Repository
{
  private final Configuration configuration;

  private final Type type;

  private final Format format;

  private final String baseUrl;

  private final List<Facet> facets = new ArrayList<>();

  public RepositoryImpl(final Configuration configuration, final Type type, final Format format,
                        final String baseUrl)
  {
    this.configuration = configuration;
    this.type = type;
    this.format = format;
    this.baseUrl = baseUrl;
  }

  @Override
  public String getName() {
    return configuration.getRepositoryName();
  }

  @Override
  public String getUrl() {
    String requestBaseUrl = org.sonatype.nexus.common.app.BaseUrlHolder.get();
    return (requestBaseUrl != null ? requestBaseUrl : baseUrl) + "/repository/" + getName();
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Format getFormat() {
    return format;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void attach(final Facet facet) throws Exception {
    facets.add(facet);
    facet.attach(this);
  }

  @Override
  public <T extends Facet> T facet(final Class<T> type) {
    return optionalFacet(type).orElseThrow(() -> new MissingFacetException(this, type));
  }

  @Override
  public <T extends Facet> Optional<T> optionalFacet(final Class<T> type) {
    // Matches any attached instance of the type, the first attached winning, and ignores
    // @Facet.Exposed; the host finds a facet only under its own class or a type marked exposed.
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  /**
   * Inits every facet in attach order, then starts them all.
   */
  public void start() throws Exception {
    for (Facet facet : facets) {
      facet.init(configuration);
    }
    for (Facet facet : facets) {
      facet.start();
    }
  }

  public void stop() throws Exception {
    for (Facet facet : facets) {
      facet.stop();
    }
  }
}
