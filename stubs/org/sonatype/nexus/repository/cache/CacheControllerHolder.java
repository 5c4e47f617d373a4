// Stand-in for the host's API: a proxy's cache controllers, one for content and one for metadata.
package org.sonatype.nexus.repository.cache;

import java.util.EnumMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkState;

public class CacheControllerHolder
{
  public enum CacheType
  {
    CONTENT, METADATA
  }

  private final Map<CacheType, CacheController> controllers = new EnumMap<>(CacheType.class);

  public CacheControllerHolder(final CacheController contentCacheController,
                               final CacheController metadataCacheController)
  {
    controllers.put(CacheType.CONTENT, contentCacheController);
    controllers.put(CacheType.METADATA, metadataCacheController);
  }

  public CacheController require(final CacheType cacheType) {
    CacheController controller = controllers.get(cacheType);
    checkState(controller != null, "No cache controller for %s", cacheType);
    return controller;
  }
}
