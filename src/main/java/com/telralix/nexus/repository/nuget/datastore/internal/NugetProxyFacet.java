/*
 * Proxy behavior for NuGet repositories: ProxyFacetSupport drives the fetch-and-cache flow, and
 * every hook for reading cached content, storing, marking content verified, building the remote
 * URL and fetching is handed to the NugetV3ProxyFacetImpl facet. The cache controller is chosen by
 * the AssetKind set on the request context. The cached service index follows the remote URL.
 * Invalidating proxy caches also invalidates it, and an update that changes this proxy's remote
 * URL removes it, in both cases only when a NugetV3ServiceIndexFacet is attached.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.datastore.internal.v3.NugetV3ProxyFacetImpl;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * NuGet Proxy Facet
 */
@Facet.Exposed
public class NugetProxyFacet
    extends ProxyFacetSupport
{
  @Override
  public void invalidateProxyCaches() {
    super.invalidateProxyCaches();
    // The service index facet is optional, so repositories without it get only the base
    // invalidation.
    optionalFacet(NugetV3ServiceIndexFacet.class).ifPresent(NugetV3ServiceIndexFacet::invalidateServiceIndex);
  }

  @Override
  protected URI normalizeURLPath(final URI remoteURI) {
    // Reads nugetVersion from the nugetProxy configuration section; when that value is absent or
    // is not V3, the base normalization applies.
    final String nugetVersion = getRepository().getConfiguration()
        .attributes("nugetProxy")
        .get("nugetVersion", String.class);
    if (NugetVersion.V3.name().equals(nugetVersion)) {
      return remoteURI;
    }
    // Make sure the `normalizeURLPath` is not used for Nuget 3 proxy repositories
    return super.normalizeURLPath(remoteURI);
  }

  @Override
  protected Content getCachedContent(Context context) throws IOException {
    return nugetFacet(context).getItem(context);
  }

  @Nonnull
  @Override
  protected CacheController getCacheController(@Nonnull final Context context) {
    // Each AssetKind names its cache type, so different kinds can expire on separate controllers;
    // both the AssetKind and a controller for its type must be present.
    final AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  @Override
  protected Content store(Context context, Content content) throws IOException {
    return nugetFacet(context).storeItem(context, content);
  }

  @Override
  protected void indicateVerified(
      final Context context,
      final Content content,
      final CacheInfo cacheInfo) throws IOException
  {
    nugetFacet(context).setCacheInfo(context, content, cacheInfo);
  }

  @Override
  protected String getUrl(@Nonnull final Context context) {
    return nugetFacet(context).getUrl(context);
  }

  @Nullable
  @Override
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    return nugetFacet(context).fetch(context, stale);
  }

  @Override
  public Content fetch(final String url, final Context context, @Nullable final Content stale) throws IOException {
    // A null URL returns null at once, without any remote request.
    return url != null ? super.fetch(url, context, stale) : null;
  }

  private NugetProxy nugetFacet(final Context context) {
    // The context is not consulted; every call resolves the same NugetV3ProxyFacetImpl facet and
    // casts it to NugetProxy.
    return (NugetProxy) facet(NugetV3ProxyFacetImpl.class);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEvent event) {
    if (shouldRemoveServiceIndex(event)) {
      optionalFacet(NugetV3ServiceIndexFacet.class).ifPresent(NugetV3ServiceIndexFacet::removeServiceIndex);
    }
  }

  private boolean shouldRemoveServiceIndex(final RepositoryEvent event) {
    // Only updates to this proxy repository count. Both URLs are passed through trimSlashes, so a
    // change in leading or trailing slashes alone keeps the index. The old URL comes from the
    // previous configuration and the new one from the current remote URL.
    if (event.getRepository().equals(getRepository()) && event.getRepository().getType() instanceof ProxyType
        && event instanceof RepositoryUpdatedEvent) {
      // Assuming that it is always configured
      Map<String, Map<String, Object>> oldAttributeMap =
          Objects.requireNonNull(((RepositoryUpdatedEvent) event).getOldConfiguration().getAttributes());
      // The old URL is read from the remoteUrl key of the proxy attribute section; if that section
      // or key is missing, this chain throws NullPointerException.
      String oldUrl = NugetV3ProxyUtil.trimSlashes(oldAttributeMap.get("proxy").get("remoteUrl").toString());
      String newUrl = NugetV3ProxyUtil.trimSlashes(getRemoteUrl().toString());
      // True only when the trimmed URLs differ, e.g. after a change of host or path.
      return !oldUrl.equals(newUrl);
    }
    return false;
  }
}
