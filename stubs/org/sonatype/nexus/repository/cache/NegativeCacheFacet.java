// Stand-in for the host's API: remembers, for a while, the paths a proxy's remote answered "not found" to.
package org.sonatype.nexus.repository.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;

@Named
@Facet.Exposed
public class NegativeCacheFacet
    extends FacetSupport
{
  private final Map<String, Long> notFoundUntil = new ConcurrentHashMap<>();

  private boolean enabled = true;

  private long timeToLiveMillis = 1440 * 60_000L;

  /**
   * Reads "negativeCache": enabled (default true) and timeToLive in minutes (default 1440).
   */
  @Override
  protected void doConfigure(final Configuration configuration) {
    Object on = configuration.attributes("negativeCache").get("enabled");
    Object minutes = configuration.attributes("negativeCache").get("timeToLive");
    enabled = on == null || Boolean.parseBoolean(on.toString());
    timeToLiveMillis = minutes == null ? timeToLiveMillis : Long.parseLong(minutes.toString()) * 60_000L;
  }

  public boolean isNotFound(final String key) {
    Long until = notFoundUntil.get(key);
    return until != null && until > System.currentTimeMillis();
  }

  public void putNotFound(final String key) {
    if (enabled) {
      notFoundUntil.put(key, System.currentTimeMillis() + timeToLiveMillis);
    }
  }
}
