// Stand-in for the host's API: invalidates the caches of a repository and of the groups that hold it.
package org.sonatype.nexus.repository.cache;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;

@Named
@Singleton
public class RepositoryCacheInvalidationService
{
  public void processCachesInvalidation(final Repository repository) {
    repository.optionalFacet(ProxyFacet.class).ifPresent(ProxyFacet::invalidateProxyCaches);
    repository.optionalFacet(NegativeCacheFacet.class).ifPresent(NegativeCacheFacet::invalidate);
    repository.optionalFacet(GroupFacet.class).ifPresent(GroupFacet::invalidateGroupCaches);
  }
}
