package com.telralix.nexus.repository.nuget;

import org.sonatype.nexus.repository.Facet;

/**
 * The facet that serves a NuGet repository's packages.
 */
@Facet.Exposed
public interface NugetFacet
    extends Facet
{
}
