package com.telralix.nexus.repository.nuget.v2.orient;

import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet;

import org.sonatype.nexus.repository.Facet;

/**
 * The V2 gallery over the Orient-style storage; the hosted and the group repository each have one.
 */
@Facet.Exposed
public interface OrientNugetGalleryFacet
    extends NugetGalleryFacet
{
}
