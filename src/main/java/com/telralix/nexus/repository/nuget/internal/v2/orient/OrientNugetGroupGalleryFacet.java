/*
 * V2 gallery facet for group repositories, registered as "group". It passes every collaborator
 * unchanged to the shared remote gallery support, including the feed fetcher, cache and routing
 * helpers. The multiple-latest flag comes from the nexus.nuget.allow.multiple.latest property and
 * defaults to true when that property is unset.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetStateValidator;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.routing.RoutingRuleHelper;

@Named("group")
public class OrientNugetGroupGalleryFacet
    extends OrientNugetRemoteGalleryFacetSupport
{
  @Inject
  public OrientNugetGroupGalleryFacet(
      final NugetFeedFetcher nugetFeedFetcher,
      @Named("group") final Type type,
      @Named("hosted") final Type localType,
      final CacheHelper cacheHelper,
      final RoutingRuleHelper routingRuleHelper,
      final OrientNugetAssetStateValidator assetStateValidator,
      @Named("${nexus.nuget.allow.multiple.latest:-true}") final boolean isLatestMultipleAllowed)
  {
    super(nugetFeedFetcher, type, localType, cacheHelper, routingRuleHelper, assetStateValidator, isLatestMultipleAllowed);
  }
}
