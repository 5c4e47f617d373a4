/*
 * Supplies the proxy hooks for a V2 NuGet proxy, each reading the package id and version from the
 * request context. Cached reads, stores and verification marks go to the content facet by those
 * coordinates; a fetch asks the remote gallery facet for the upstream location, then hands it to
 * the proxy dispatcher with any stale copy.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.io.IOException;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.NugetProxyDispatcherFacet;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The V2 side of a proxy's hooks: packages are stored by id and version, and fetched from where the remote's
 * entry of the package says its content lies.
 */
@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV2ProxyFacet
    extends FacetSupport
{
  @Nullable
  public Content getCachedContent(final Context context) throws IOException {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // Turns the empty Optional into null, so the caller sees a cache miss as no content.
    return facet(NugetContentFacet.class).get(coords.getId(), coords.getVersion()).orElse(null);
  }

  public Content store(final Context context, final Content content) throws IOException {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    return facet(NugetContentFacet.class).put(coords.getId(), coords.getVersion(), content);
  }

  public void indicateVerified(final Context context, final Content content, final CacheInfo cacheInfo) {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // Only an asset already stored gets the new cache info; when none exists this does nothing.
    facet(NugetContentFacet.class).findAsset(coords.getId(), coords.getVersion())
        .ifPresent(asset -> asset.markAsCached(cacheInfo));
  }

  public String getUrl(final Context context) {
    // Drops the leading slash of the request path, e.g. /Foo/1.0.0 becomes Foo/1.0.0; an empty
    // path would make substring throw.
    return context.getRequest().getPath().substring(1);
  }

  /**
   * Null when the remote has no such package.
   */
  @Nullable
  public Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // The location comes from the stored component's attributes when present, otherwise from the
    // remote's entry, and is null when the remote has no entry.
    String location = facet(NugetV2RemoteGalleryFacet.class).location(coords.getId(), coords.getVersion());
    return facet(NugetProxyDispatcherFacet.class).fetch(location, context, stale);
  }
}
