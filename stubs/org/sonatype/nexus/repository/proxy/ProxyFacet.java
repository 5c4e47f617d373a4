// Stand-in for the host's API: a proxy repository's facet, serving from cache or fetching from the remote.
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

@Facet.Exposed
public interface ProxyFacet
    extends Facet
{
  @Nullable
  Content get(Context context) throws IOException;

  URI getRemoteUrl();

  ProxyRepositoryConfiguration getConfiguration();

  void invalidateProxyCaches();
}
