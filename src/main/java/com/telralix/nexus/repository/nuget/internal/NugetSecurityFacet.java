package com.telralix.nexus.repository.nuget.internal;

import javax.inject.Named;

import org.sonatype.nexus.repository.security.SecurityFacetSupport;

/**
 * The permission check of a NuGet repository's requests, as the host's security does it.
 */
@Named
public class NugetSecurityFacet
    extends SecurityFacetSupport
{
}
