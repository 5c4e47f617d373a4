package com.telralix.nexus.repository.nuget.v2;

import org.sonatype.nexus.repository.Facet;

/**
 * A V2 gallery that keeps what it read from elsewhere, and forgets it on request.
 */
@Facet.Exposed
public interface NugetV2CachingGalleryFacet
    extends Facet
{
  void invalidateCaches();
}
