/*
 * V2 gallery facet for hosted repositories, registered as "hosted". It hands the group and hosted
 * types, the asset validator and the multiple-latest flag (default true) to the local gallery
 * support.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetStateValidator;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Type;

@Named("hosted")
public class OrientNugetHostedGalleryFacet
    extends OrientNugetLocalGalleryFacetSupport
{
  @Inject
  public OrientNugetHostedGalleryFacet(
      @Named("group") final Type groupType,
      @Named("hosted") final Type localType,
      final OrientNugetAssetStateValidator assetStateValidator,
      @Named("${nexus.nuget.allow.multiple.latest:-true}") final boolean isLatestMultipleAllowed)
  {
    super(groupType, localType, assetStateValidator, isLatestMultipleAllowed);
  }
}
