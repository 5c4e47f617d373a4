/*
 * Keeps a proxy repository's NuGet V3 service index cached and refreshed, and serves it to
 * callers. On start it reads the stored index once and, if that copy carries cache info that
 * hasn't expired, schedules a recurring refresh timed to when the metadata max age runs out. A
 * refresh goes through ProxyFacet with a synthetic GET /index.json request tagged as a
 * service-index asset. getServiceIndex prefers the stored copy with its URLs rewritten and falls
 * back to a live refresh. The periodicJob field is the shared state: scheduling happens only while
 * it is empty, and doStop cancels it. A repository update that changes the remote URL deletes the
 * stored index.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.maintenance.ContentMaintenanceFacet;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.proxy.ProxyRepositoryConfiguration;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Facet managing a proxy registry 'index.json' service index.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3ProxyServiceIndexFacet
    extends FacetSupport
    implements NugetV3ServiceIndexFacet
{
  /**
   * startUsing in doStart is paired with stopUsing in doStop, so every start and stop must go
   * through both.
   */
  private final PeriodicJobService periodicJobService;

  private final NugetV3ProxyRewriteUrlsMetadataProcessor metadataProcessor;

  /**
   * The recurring refresh job, empty until the first successful scheduling;
   * scheduleServiceIndexRefresh checks it to avoid scheduling a second job.
   */
  private Optional<PeriodicJob> periodicJob = Optional.empty();

  @Autowired
  public NugetV3ProxyServiceIndexFacet(
      final PeriodicJobService periodicJobService,
      final NugetV3ProxyRewriteUrlsMetadataProcessor metadataProcessor)
  {
    this.periodicJobService = checkNotNull(periodicJobService);
    this.metadataProcessor = checkNotNull(metadataProcessor);
  }

  @Override
  protected void doStop() throws Exception {
    // The recurring refresh is cancelled before the job service is released.
    periodicJob.ifPresent(PeriodicJob::cancel);
    periodicJobService.stopUsing();
  }

  @Override
  protected void doStart() {
    // Must come before runOnce and schedule, which rely on the service being in use.
    periodicJobService.startUsing();
    // get it for the first time immediately and then schedule repeating it
    periodicJobService.runOnce(() -> {
      try {
        getCachedServiceIndex().ifPresent(this::scheduleServiceIndexRefresh);
      }
      catch (Exception e) {
        log.error("Failure obtaining cached service index or scheduling it", e);
      }
    }, 0);
  }

  /**
   * Compute the delay to register when the method
   * {@link #scheduleServiceIndexRefresh(org.sonatype.nexus.repository.view.Content)} should be assigned to be called.
   *
   * @param content the current service index.
   * @return the delay as an {@link Optional} of {@link Duration}
   */
  @VisibleForTesting
  static Optional<Duration> computeRefreshDelay(
      final Content content,
      final Duration metadataMaxAge)
  {
    // Each step can empty the Optional: no CacheInfo attribute or no lastVerified yields no delay.
    // Example: lastVerified 10:00:00, max age 30 min, now 10:20:00 gives 600000 ms left, so the
    // delay is 10m01s. At 10:40:00 the difference is negative and the result is empty. A
    // difference of exactly 0 is also empty.
    return Optional.of(content) // start with the current content
        .map(Content::getAttributes) // obtain attributes
        .map(attr -> (CacheInfo) attr.get(CacheInfo.class)) // Lookup cache info
        .map(CacheInfo::getLastVerified) // and lastVerified
        .map(lv -> lv.plus(metadataMaxAge.toMillis())) // add desired lifeSpan
        .map(BaseDateTime::getMillis) //convert to millis
        .map(nv -> nv - DateTime.now().getMillis()) // difference with current time
        .filter(diff -> diff > 0) // remove if expired
        .map(Duration::ofMillis) // create Duration from delay
        .map(period -> period.plusSeconds(1)); // Add 1 second
  }

  /**
   * Schedule a refresh of the service index if none is scheduled yet. The current Content passed in the parameter
   * will be used to perform the initial scheduling.
   *
   * @param content the current service index to be updated
   */
  private void scheduleServiceIndexRefresh(final Content content) {
    // content is null when a refresh failed, and a recorded job means one is already scheduled;
    // either case does nothing.
    if (periodicJob.isEmpty() && content != null) {
      // We DO NOT want to schedule multiple times
      final ProxyRepositoryConfiguration proxyConfiguration =
          ((ProxyFacet) getRepository().facet(ProxyFacet.class)).getConfiguration();
      // If the content has already expired, no delay is computed and this content schedules
      // nothing.
      computeRefreshDelay(content, proxyConfiguration.getMetadataMaxAge())
          .ifPresent(refreshDelay -> {
            // The repeat interval is max age plus one second, with a floor of one hour. Example:
            // max age 30 min gives 30m01s, which is raised to 1h. Max age 24h stays at 24h00m01s.
            Duration refreshInterval = proxyConfiguration.getMetadataMaxAge().plusSeconds(1);
            if (refreshInterval.compareTo(Duration.ofHours(1)) < 0) {
              refreshInterval = Duration.ofHours(1);
            }
            log.debug("Scheduling service reload in {} with interval {}", refreshDelay, refreshInterval);
            final Runnable job = () -> BaseUrlHolder.with("http://localhost", "/", this::refreshServiceIndex);
            // The first run comes after refreshDelay and then repeats every refreshInterval.
            periodicJob = Optional.of(periodicJobService.schedule(job, refreshDelay, refreshInterval));
          });
    }
  }

  /**
   * Perform an HTTP refresh of the service index. In addition
   * {@code #scheduleServiceIndexRefresh(org.sonatype.nexus.repository.view.Content)} will be called to
   * schedule the next update.
   */
  protected Content refreshServiceIndex() {
    try {
      final Context serviceIndexRequestContext = createServiceIndexRequestContext();
      // The result may be null. scheduleServiceIndexRefresh accepts that, and it is returned to
      // the caller as is.
      final Content content = facet(ProxyFacet.class).get(serviceIndexRequestContext);
      // Once a job exists this call does nothing, so runs of the scheduled job don't stack further
      // schedules.
      scheduleServiceIndexRefresh(content);
      return content;
    }
    catch (final Exception e) {
      // Every failure becomes a null result, which getServiceIndex turns into an IOException.
      log.warn("Failed to refresh service index on {}", getRepository().getName(), e);
      return null;
    }
  }

  /**
   * The same synthetic request context is used both to fetch the index and to rewrite its URLs.
   * The AssetKind attribute marks the request as a service-index request.
   */
  private Context createServiceIndexRequestContext() {
    final Request request = new Request.Builder()
        .action(HttpMethods.GET)
        .path("/index.json")
        .build();
    Context serviceIndexRequestContext = new Context(getRepository(), request);
    serviceIndexRequestContext.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);
    return serviceIndexRequestContext;
  }

  @Override
  public ServiceIndex getServiceIndex() throws IOException {
    // Order: stored asset, then URL rewrite, then a remote refresh if either step gives nothing.
    // Content that comes from refreshServiceIndex is deserialized as returned, without passing
    // through rewriteServiceIndex.
    Content serviceIndexContent = getCachedServiceIndex()
        .flatMap(this::rewriteServiceIndex)
        .orElseGet(this::refreshServiceIndex);

    if (null != serviceIndexContent) {
      return NugetAssetUtils.deserialize(serviceIndexContent, ServiceIndex.class);
    }
    throw new IOException("Service Index unavailable");
  }

  private Optional<Content> rewriteServiceIndex(final Content content) {
    try {
      // An IOException while rewriting gives an empty result, which in getServiceIndex triggers
      // the refresh fallback.
      return Optional.of(metadataProcessor.rewriteUrls(createServiceIndexRequestContext(), content));
    }
    catch (IOException e) {
      log.debug("Failed to process cached service index for repository {}", getRepository().getName(), e);
      return Optional.empty();
    }
  }

  private Optional<Content> getCachedServiceIndex() {
    // The result is empty when no service-index asset is stored or its download gives nothing.
    return facet(NugetContentFacet.class)
        .getServiceIndex()
        .flatMap(asset -> facet(NugetContentFacet.class).download(asset));
  }

  @Override
  public void invalidateServiceIndex() {
    removeServiceIndex();
  }

  @Override
  public void removeServiceIndex() {
    // Deletes the stored asset at /index.json through the maintenance facet and does nothing if
    // none exists. The scheduled job is left running.
    facet(NugetContentFacet.class)
        .findAsset("/index.json")
        .ifPresent(asset -> facet(ContentMaintenanceFacet.class).deleteAsset(asset));
  }

  protected List<ServiceResource> getRegistrationBaseUrlResources() {
    return null;
  }

  protected List<ServiceResource> getOtherServiceResources() {
    return null;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEvent event) {
    // While EventHelper reports replication, events never delete the index.
    if (!EventHelper.isReplicating() && shouldRemoveServiceIndex(event)) {
      removeServiceIndex();
    }
  }

  private boolean shouldRemoveServiceIndex(final RepositoryEvent event) {
    // Only update events for this facet's own repository qualify, and only when that repository is
    // a proxy.
    if (event.getRepository().equals(getRepository())
        && event.getRepository().getType() instanceof ProxyType && event instanceof RepositoryUpdatedEvent) {
      RepositoryUpdatedEvent changeEvent = (RepositoryUpdatedEvent) event;
      Map<String, Map<String, Object>> oldConfiguration = changeEvent.getOldConfiguration()
          .getAttributes();

      if (oldConfiguration != null) {
        // Both URLs go through the same trimSlashes call so they are compared in the same form.
        // The old URL is read from the "proxy" section's "remoteUrl" entry of the previous
        // configuration.
        final String previousUrl =
            NugetV3ProxyUtil.trimSlashes(oldConfiguration.get("proxy").get("remoteUrl").toString());
        // The previous URL is compared against the ProxyFacet's remote URL as it is now.
        final URI remoteUrl = facet(ProxyFacet.class).getRemoteUrl();
        final String currentUrl = NugetV3ProxyUtil.trimSlashes(remoteUrl.toString());

        // The stored index is deleted only when the two URLs differ, so edits to other settings
        // keep it.
        return !previousUrl.equals(currentUrl);
      }
    }

    return false;
  }
}
