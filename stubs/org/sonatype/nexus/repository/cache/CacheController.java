// Stand-in for the host's API: decides whether cached content is older than its maximum age.
package org.sonatype.nexus.repository.cache;

import java.time.Duration;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class CacheController
{
  private final Duration maxAge;

  public CacheController(final Duration maxAge) {
    this.maxAge = maxAge;
  }

  /**
   * Content that was never verified is stale; a negative maximum age never expires.
   */
  public boolean isStale(@Nullable final CacheInfo cacheInfo) {
    if (cacheInfo == null) {
      return true;
    }
    return !maxAge.isNegative() && cacheInfo.getLastVerified().plus(maxAge.toMillis()).isBefore(DateTime.now());
  }
}
