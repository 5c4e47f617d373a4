package com.telralix.nexus.repository.nuget.internal.v3;

import javax.inject.Named;

import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacetImpl;

/**
 * The V3 service index of a hosted repository.
 */
@Named
public class NugetV3HostedServiceIndexFacetImpl
    extends NugetV3ServiceIndexFacetImpl
{
}
