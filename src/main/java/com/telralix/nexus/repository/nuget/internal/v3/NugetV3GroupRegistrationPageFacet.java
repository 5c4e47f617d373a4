package com.telralix.nexus.repository.nuget.internal.v3;

import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;

/**
 * A registration page through the group: answered as a leaf is, by the first member that has it.
 */
@Named
@Facet.Exposed
public class NugetV3GroupRegistrationPageFacet
    extends NugetV3GroupRegistrationLeafFacet
{
}
