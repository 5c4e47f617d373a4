package com.telralix.nexus.repository.nuget.v3;

import java.io.IOException;

import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import org.sonatype.nexus.repository.Facet;

/**
 * Gives a repository's V3 service index, and drops a stored one so that it is built again.
 */
@Facet.Exposed
public interface NugetV3ServiceIndexFacet
    extends Facet
{
  ServiceIndex getServiceIndex() throws IOException;

  void invalidateServiceIndex();

  void removeServiceIndex();
}
