// Stand-in for the host's API: creates named caches through the javax.cache provider on the class path.
package org.sonatype.nexus.cache;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.Factory;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.ExpiryPolicy;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class CacheHelper
{
  public synchronized <K, V> Cache<K, V> maybeCreateCache(final String name,
                                                          final Class<K> keyType,
                                                          final Class<V> valueType,
                                                          final Factory<? extends ExpiryPolicy> expiryPolicyFactory)
  {
    CacheManager manager = Caching.getCachingProvider().getCacheManager();
    Cache<K, V> cache = manager.getCache(name, keyType, valueType);
    if (cache == null) {
      cache = manager.createCache(name, new MutableConfiguration<K, V>()
          .setTypes(keyType, valueType)
          .setStoreByValue(false)
          .setExpiryPolicyFactory(expiryPolicyFactory));
    }
    return cache;
  }
}
