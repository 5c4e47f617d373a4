package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.util.Optional;

import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * The V3 resources a hosted repository holds: the versions of an id, a package's content, and the stored
 * items of the request's asset kind.
 */
@Facet.Exposed
public interface NugetV3HostedFacet
    extends Facet
{
  AvailableVersions getPackageVersions(String packageId);

  Optional<Content> getAssetContent(String packageId, String version);

  Content getItem(Context context) throws IOException;

  Content storeItem(Context context, Content content) throws IOException;

  void setCacheInfo(Context context, Content content, CacheInfo cacheInfo) throws IOException;
}
