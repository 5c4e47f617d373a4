package com.telralix.nexus.repository.nuget.v3;

import org.sonatype.nexus.repository.cache.CacheControllerHolder.CacheType;


/**
 * The kinds of NuGet V3 assets a request can address; routes tag the request context with one.
 */
public enum AssetKind
{
  SERVICE_INDEX(CacheType.METADATA),
  REGISTRATION_INDEX(CacheType.METADATA),
  REGISTRATION_PAGE(CacheType.METADATA),
  REGISTRATION_LEAF(CacheType.METADATA),
  REGISTRATION_PAGE_LEAF_CATALOG(CacheType.METADATA),
  CONTENT(CacheType.CONTENT),
  MANIFEST(CacheType.METADATA),
  PACKAGE(CacheType.CONTENT),
  VERSIONS(CacheType.METADATA),
  REPOSITORY_SIGNATURES(CacheType.METADATA),
  REPOSITORY_SIGNATURES_CERTIFICATES(CacheType.CONTENT);

  private final CacheType cacheType;

  AssetKind(final CacheType cacheType) {
    this.cacheType = cacheType;
  }

  /**
   * Which of a proxy's cache controllers decides when an asset of this kind is stale.
   */
  public CacheType getCacheType() {
    return cacheType;
  }
}
