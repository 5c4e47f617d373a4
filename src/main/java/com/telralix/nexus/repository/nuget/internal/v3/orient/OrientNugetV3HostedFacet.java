/*
 * Hosted NuGet V3 behavior on top of the shared Orient facet support. Stored registration
 * documents are returned as they are. Both service index hooks throw
 * UnsupportedOperationException, so SERVICE_INDEX requests must not reach getItem or storeItem on
 * a hosted repository. Two transactional queries list a package's versions and fetch its package
 * file.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.telralix.nexus.repository.nuget.NugetFacet;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.toContent;
import static com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper.findComponent;
import static com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper.findComponents;
import static java.util.Collections.singletonList;

/**
 * {@link NugetFacet} that provides operations for hosted NuGet repositories.
 */
@Facet.Exposed
public class OrientNugetV3HostedFacet
    extends OrientNugetV3FacetSupport
    implements NugetFacet
{
  /**
   * No rewriting is applied, so registration pages and leaves are served exactly as stored.
   */
  @Override
  protected Content rewriteRegistrationContent(
      final AssetKind assetKind,
      final String assetName, //NOSONAR
      final Content content)
  {
    return content;
  }

  @Override
  protected Content getServiceIndexContent() throws IOException {
    throw new UnsupportedOperationException("Hosted generates service index on the fly");
  }

  @Override
  protected Content storeServiceIndex(final Content content) throws IOException {
    throw new UnsupportedOperationException("Hosted generates service index on the fly");
  }

  /**
   * Collects the version of every component with this package id in this repository and sorts them
   * with VersionComparator into version order; when nothing matches, the list is empty.
   */
  @Transactional
  public AvailableVersions getPackageVersions(final String packageId) {
    Iterable<Component> components = findComponents(
        UnitOfWork.currentTx(),
        packageId,
        singletonList(getRepository()));

    List<String> versions = StreamSupport.stream(components.spliterator(), false)
        .map(Component::version)
        .sorted(VersionComparator.INSTANCE)
        .collect(Collectors.toList());
    AvailableVersions availableVersions = new AvailableVersions();
    availableVersions.setVersions(versions);
    return availableVersions;
  }

  /**
   * Returns null when no component matches, when the component has no asset, or when its first
   * asset has no blob reference. The casts let the current UnitOfWork transaction be used as a
   * StorageTx.
   */
  @Transactional
  public Content getAssetContent(final String packageId, final String packageVersion) {
    Component component = findComponent(UnitOfWork.currentTx(), packageId, packageVersion,
        singletonList(getRepository()));
    if (component == null) {
      return null;
    }

    Asset asset = ((StorageTx) UnitOfWork.currentTx()).firstAsset(component);
    return asset == null || asset.blobRef() == null ? null : toContent(asset, ((StorageTx) UnitOfWork.currentTx()).requireBlob(asset.requireBlobRef()));
  }
}
