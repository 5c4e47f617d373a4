/*
 * Facet contract, exposed on the repository, for rebuilding NuGet content from stored blobs by
 * path, attribute map and NugetRestoreBlobType. It also tells whether a path already exists as an
 * asset and maps package coords or a path to component lookups.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetRestoreBlobType;

import java.io.IOException;
import java.util.Map;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Query;

@Facet.Exposed
public interface OrientNugetRestoreFacet
    extends Facet
{
  void restore(final AssetBlob assetBlob,
               final String path,
               final Map<String, String> attributes,
               final NugetRestoreBlobType type)
      throws IOException;

  boolean assetExists(final String path);

  Query getComponentQuery(final NugetPackageCoords coords);

  NugetPackageCoords getPackageIdAndVersionFromPath(final String path, final Map<String, String> attributes);
}
