/*
 * V2 proxy gallery facet that turns a package request into a lookup of a single remote OData
 * entry. fetch takes the request's coordinates and builds a "Packages(Id='…',Version='…')" suffix.
 * It resolves that suffix against the proxy facet's remote URL and has the feed fetcher cache the
 * matching entries, storing each entry's metadata locally. It then passes the first entry's
 * LOCATION to the proxy facet, which downloads the content. When no entry supplies a location,
 * fetch returns null.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetStateValidator;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetProxyFacet;
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.routing.RoutingRuleHelper;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

@Named(OrientNugetProxyGalleryFacetImpl.NAME)
@Facet.Exposed
public class OrientNugetProxyGalleryFacetImpl
    extends OrientNugetRemoteGalleryFacetSupport
    implements OrientNugetGalleryFacet, NugetProxy
{
  /**
   * Name under which this facet is registered.
   */
  public static final String NAME = "proxyV2";

  @Inject
  public OrientNugetProxyGalleryFacetImpl(
      final NugetFeedFetcher nugetFeedFetcher,
      @Named("group") final Type groupType,
      @Named("hosted") final Type localType,
      final CacheHelper cacheHelper,
      final RoutingRuleHelper routingRuleHelper,
      final OrientNugetAssetStateValidator assetStateValidator,
      @Named("${nexus.nuget.allow.multiple.latest:-true}") final boolean isLatestMultipleAllowed)
  {
    super(nugetFeedFetcher, groupType, localType, cacheHelper, routingRuleHelper, assetStateValidator, isLatestMultipleAllowed);
  }

  @Override
  public String getUrl(final Context context) {
    // Drops the leading slash, so "/Packages" becomes "Packages".
    return context.getRequest().getPath().substring(1);
  }

  @Override
  public Content fetch(final Context ctx, final Content content) throws IOException {
    NugetPackageCoords coords = coords(ctx);
    // For id "Foo" and version "1.0", the suffix is "Packages(Id='Foo',Version='1.0')".
    String suffix = new StringBuilder()
        .append("Packages(Id='")
        .append(coords.getId())
        .append("',Version='")
        .append(coords.getVersion())
        .append("')")
        .toString();

    OrientNugetProxyFacet orientNugetProxyFacet = getRepository().facet(OrientNugetProxyFacet.class);
    // resolve() treats the suffix as a relative reference, so it replaces whatever follows the
    // last slash of the remote URL.
    URI remoteEntryUri = orientNugetProxyFacet.getRemoteUrl().resolve(suffix);

    // A mutable holder, because the callback lambda cannot assign to a local variable.
    StringBuilder contentLocation = new StringBuilder();

    fetcher.cachePackageFeed(getRepository(), remoteEntryUri, false, data -> {
      // Only the first entry's location is kept, yet every entry's metadata is still stored.
      if (contentLocation.length() == 0) {
        contentLocation.append(data.get("LOCATION"));
      }
      putMetadata(data);
    });

    // Still empty means no entry supplied a location; the caller gets null for "not found".
    if (contentLocation.length() == 0) {
      log.debug("Proxy repo {} found no package entry for {} {} at remote", getRepository().getName(), coords.getId(), coords.getVersion());
      return null;
    }

    return orientNugetProxyFacet.fetch(contentLocation.toString(), ctx, content);
  }

}
