/*
 * Keeps one ServiceIndex per repository in a shared, named JCache, so callers can look the index
 * up by repository. Entries use an eternal expiry policy and do not time out. removeServiceIndex
 * drops the entry for one repository.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import javax.annotation.Nullable;
import javax.cache.Cache;
import javax.cache.expiry.EternalExpiryPolicy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.repository.Repository;

@Named
@Singleton
public class NugetServicesCache
{
  private static final String CACHE_NAME = "nugetV3ServiceIndexCache";

  private static final String KEY_SUFFIX = "service-index-";

  private final Cache<String, ServiceIndex> cache;

  @Inject
  public NugetServicesCache(final CacheHelper cacheHelper) {
    this.cache = cacheHelper.maybeCreateCache(CACHE_NAME, String.class, ServiceIndex.class,
        EternalExpiryPolicy.factoryOf());
  }

  @Nullable
  public ServiceIndex getServiceIndex(final Repository repository) {
    return cache.get(repositoryKey(repository));
  }

  public void cacheServiceIndex(final Repository repository, final ServiceIndex serviceIndex) {
    cache.put(repositoryKey(repository), serviceIndex);
  }

  public void removeServiceIndex(final Repository repository) {
    cache.remove(repositoryKey(repository));
  }

  /**
   * A key is the service-index- string followed by the repository id, so an id of abc gives
   * service-index-abc and each repository id maps to its own entry.
   */
  private String repositoryKey(final Repository repository) {
    return new StringBuilder(KEY_SUFFIX).append(repository.getConfiguration().getRepositoryId().getValue())
        .toString();
  }
}
