/*
 * Replays replicated NuGet content into an Orient repository through
 * OrientReplicationIngestionService. V3 metadata paths are stored as plain assets. Any other path
 * is taken as a package: NugetReplicationHelper reads its id and version from the blob, a
 * component is replicated, and the asset is attached to it. Deletes go to the ingestion service by
 * path.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.NugetReplicationHelper;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.OrientReplicationFacetSupport;
import org.sonatype.nexus.repository.storage.OrientReplicationIngestionService;

/**
 * NuGet component replication facet.
 */
@Named
public class OrientNugetReplicationFacet
    extends OrientReplicationFacetSupport
{
  private final OrientReplicationIngestionService ingestionService;

  private final NugetReplicationHelper nugetReplicationHelper;

  @Inject
  public OrientNugetReplicationFacet(final OrientReplicationIngestionService ingestionService,
                                     final NugetReplicationHelper nugetReplicationHelper)
  {
    this.ingestionService = Objects.requireNonNull(ingestionService);
    this.nugetReplicationHelper = Objects.requireNonNull(nugetReplicationHelper);
  }

  @Override
  public void doReplicate(final String path,
                          final AssetBlob assetBlob,
                          final NestedAttributesMap assetAttributes,
                          final NestedAttributesMap nestedAttributesMap) {
    // V3 metadata is stored under its own path, with no component.
    if (NugetPackageUtils.isV3Metadata(path)) {
      ingestionService.replicateAsset(getRepository(), path, assetAttributes, assetBlob);
      return;
    }
    NugetPackageCoords metadata = nugetReplicationHelper.getMetadata(assetBlob.getBlob());

    String name = metadata.getId();
    String version = metadata.getVersion();
    // The component is replicated first so the asset below can be attached to it. That asset is
    // named by the coords' string form, not by the incoming path.
    Component component = ingestionService.replicateComponent(getRepository(), name, version, null, nestedAttributesMap);
    //create Asset
    ingestionService.replicateAsset(getRepository(), metadata.toString(), assetAttributes, assetBlob, component);
  }

  @Override
  public boolean doReplicateDelete(final String path) {
    // Returns whatever the ingestion service reports for the delete.
    return ingestionService.replicateDeleteAsset(getRepository(), path);
  }
}
