package com.telralix.nexus.repository.nuget.internal.orient

import javax.inject.Named

import org.sonatype.nexus.repository.Facet
import org.sonatype.nexus.repository.group.GroupFacetImpl

/**
 * The members of an Orient-style NuGet group.
 */
@Named
@Facet.Exposed
class OrientNugetGroupFacet
    extends GroupFacetImpl
{
}
