// Stand-in for the host's API: when cached content was last verified against its remote.
package org.sonatype.nexus.repository.cache;

import java.util.Date;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.storage.Asset;
import org.joda.time.DateTime;

public class CacheInfo
{
  private final DateTime lastVerified;

  private final String cacheToken;

  public CacheInfo(final DateTime lastVerified, @Nullable final String cacheToken) {
    this.lastVerified = lastVerified;
    this.cacheToken = cacheToken;
  }

  public DateTime getLastVerified() {
    return lastVerified;
  }

  @Nullable
  public String getCacheToken() {
    return cacheToken;
  }

  public static void applyToAsset(final Asset asset, final CacheInfo cacheInfo) {
    asset.attributes().child("cache").set("last_verified", cacheInfo.lastVerified.toDate());
    asset.attributes().child("cache").set("cache_token", cacheInfo.cacheToken);
  }

  @Nullable
  public static CacheInfo extractFromAsset(final Asset asset) {
    Date lastVerified = asset.attributes().child("cache").get("last_verified", Date.class);
    return lastVerified == null ? null
        : new CacheInfo(new DateTime(lastVerified), asset.attributes().child("cache").get("cache_token", String.class));
  }

  @Override
  public String toString() {
    return "CacheInfo{lastVerified=" + lastVerified + ", cacheToken=" + cacheToken + "}";
  }
}
