// Stand-in for the host's API: a proxy repository's "proxy" configuration.
package org.sonatype.nexus.repository.proxy;

import java.net.URI;
import java.time.Duration;

public class ProxyRepositoryConfiguration
{
  private final URI remoteUrl;

  private final Duration contentMaxAge;

  private final Duration metadataMaxAge;

  public ProxyRepositoryConfiguration(final URI remoteUrl, final Duration contentMaxAge, final Duration metadataMaxAge) {
    this.remoteUrl = remoteUrl;
    this.contentMaxAge = contentMaxAge;
    this.metadataMaxAge = metadataMaxAge;
  }

  public URI getRemoteUrl() {
    return remoteUrl;
  }

  public Duration getContentMaxAge() {
    return contentMaxAge;
  }

  public Duration getMetadataMaxAge() {
    return metadataMaxAge;
  }
}
