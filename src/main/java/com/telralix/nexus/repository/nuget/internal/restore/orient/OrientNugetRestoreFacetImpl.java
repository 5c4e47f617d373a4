/*
 * Restores NuGet package and metadata blobs into an Orient-backed repository, and answers lookups
 * that restore needs. Inside the current transaction, restore picks how to get an asset from the
 * blob type: through the V2 gallery facet, through the optional V3 proxy facet, or by name alone.
 * It then attaches the blob, updates last-modified data and saves the asset. Package coordinates
 * come from an "{id}/{version}" path, or from the metadata map when the path does not match.
 * doInit must run first, because restore relies on the facets it caches.
 */
package com.telralix.nexus.repository.nuget.internal.restore.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetRestoreBlobType;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v2.orient.OrientNugetLocalGalleryFacetSupport;
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetV3ProxyFacetImpl;
import com.telralix.nexus.repository.nuget.orient.OrientNugetRestoreFacet;
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
public class OrientNugetRestoreFacetImpl
    extends FacetSupport
    implements OrientNugetRestoreFacet
{

  /**
   * Required facet, looked up in doInit; V2 package restore stores metadata through it.
   */
  private OrientNugetGalleryFacet orientNugetGalleryFacet;

  /**
   * Empty when the repository has no V3 proxy facet. Only V3 package restore needs it, and that
   * restore fails when it is absent.
   */
  private Optional<OrientNugetV3ProxyFacetImpl> nugetV3ProxyFacetImplOpt;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    orientNugetGalleryFacet = getRepository().facet(OrientNugetGalleryFacet.class);
    // optionalFacet tolerates a missing V3 facet, while facet() on the line above requires the
    // gallery facet to be present.
    nugetV3ProxyFacetImplOpt = getRepository().optionalFacet(OrientNugetV3ProxyFacetImpl.class);
  }

  @TransactionalTouchBlob
  @Override
  public void restore(final AssetBlob assetBlob, final String assetPath, final Map<String, String> metadatas,
                      final NugetRestoreBlobType nugetBlobType)
  {
    // The TransactionalTouchBlob annotation provides the transaction this call reads here.
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset;
    switch (nugetBlobType) {
      case V2_BLOB_PACKAGE:
        // The asset is looked up by name only after the gallery facet has stored the metadata.
        asset = restoreV2Blob(assetPath, metadatas, tx);
        break;
      case V3_BLOB_PACKAGE:
        asset = restoreV3Blob(assetPath, metadatas);
        break;
      case V3_BLOB_METADATA:
        // Metadata blobs get no component; the asset is found or created under the raw path.
        asset = OrientNugetAssetUtils.findOrCreateAssetWithName(tx, assetPath, getRepository());
        break;
      default:
        // Any other blob type is rejected, with its name as the message.
        throw new IllegalArgumentException(nugetBlobType.toString());
    }
    tx.attachBlob(asset, assetBlob);
    // Passing null as the second argument supplies no extra attributes, so the asset's
    // last-modified data is reapplied from the asset itself.
    Content.applyToAsset(asset, Content.maintainLastModified(asset, null));
    tx.saveAsset(asset);
  }

  private Asset restoreV2Blob(final String path, final Map<String, String> metadatas, final StorageTx tx) {
    NugetPackageCoords nugetCoordV2 = getPackageIdAndVersionFromPath(path, metadatas);
    orientNugetGalleryFacet.putMetadata(metadatas);
    // The asset name is the coordinates' string form, which the V3 path uses as well.
    return OrientNugetAssetUtils.findAssetWithName(tx, nugetCoordV2.toString(), getRepository());
  }

  private Asset restoreV3Blob(final String path, final Map<String, String> metadatas) {
    NugetPackageCoords nugetCoordV3 = getPackageIdAndVersionFromPath(path, metadatas);
    OrientNugetV3ProxyFacetImpl nugetV3ProxyFacet =
        nugetV3ProxyFacetImplOpt.orElseThrow(() -> new IllegalStateException(
            "Restore V3 cannot be done without NugetV3ProxyFacet in repository"));
    Component component =
        nugetV3ProxyFacet.findOrCreatePackageComponent(nugetCoordV3.getId(), nugetCoordV3.getVersion());
    return nugetV3ProxyFacet.findOrCreatePackageAsset(nugetCoordV3.toString(), nugetCoordV3.getVersion(), component);
  }

  @Override
  public NugetPackageCoords getPackageIdAndVersionFromPath(final String path, final Map<String, String> metadatas) {
    // A path such as "foo/1.0" yields id "foo" and version "1.0". A path that does not fit the
    // pattern yields null and falls through to the metadata.
    Map<String, String> parsedPath = new TokenParser("{id}/{version}").parse(path);
    String id;
    String version;
    if (parsedPath != null) {
      id = parsedPath.get("id");
      version = parsedPath.get("version");
    }
    else {
      // A missing "ID" entry throws NullPointerException. The version is normalized from the
      // metadata and then checked.
      id = Preconditions.checkNotNull(metadatas.get("ID"));
      version = OrientNugetLocalGalleryFacetSupport.checkVersion(NugetDataUtils.normalizeVersion(metadatas));
    }
    return new NugetPackageCoords(id, version);
  }

  @TransactionalTouchBlob
  @Override
  public boolean assetExists(final String path) {
    StorageTx tx = UnitOfWork.currentTx();
    // Matches the asset's "name" property within this repository's bucket only.
    if (tx.findAssetWithProperty("name", path, tx.findBucket(getRepository())) != null) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public Query getComponentQuery(final NugetPackageCoords nugetPackageCoords) {
    // Lowercasing with Locale.ENGLISH gives the same ci_name whatever the server locale, so
    // "Newtonsoft.Json" becomes "newtonsoft.json". The version is compared exactly as given.
    return Query.builder().where("ci_name").eq(nugetPackageCoords.getId().toLowerCase(Locale.ENGLISH)).and("version")
        .eq(nugetPackageCoords.getVersion()).build();
  }
}
