/*
 * Serves, stores and updates cache info for NuGet v3 assets by switching on the AssetKind
 * attribute that each request context must carry. getItem and storeItem turn a context into an
 * asset name through assetName, then read or write that asset through storageTx(), which takes the
 * transaction bound to the current UnitOfWork, so every method that uses it expects a transaction
 * to be open already. Subclasses handle the service index and rewrite registration JSON through
 * the three abstract hooks. Package content is kept as a component, found by package id and
 * version, that has one named asset, and both are created on the first store.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.NugetComponentHelper;
import com.telralix.nexus.repository.nuget.internal.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.PackageMetadataFacet;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.storage.TempBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.telralix.nexus.repository.nuget.NugetComponentHelper.findComponent;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.createAssetWithName;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.findAssetWithName;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.toContent;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.updateAsset;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.trimSlashes;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentVersion;
import static java.util.Collections.singletonList;

/**
 * Support for both Nuget Proxy and NugetV3Hosted Facets
 */
public abstract class NugetV3FacetSupport
    extends FacetSupport
{
  /**
   * Runs in a touch-blob transaction and returns null when nothing is stored. The registration
   * index is built by PackageMetadataFacet from the ServiceIndex attribute instead of being read
   * from a stored asset. Registration pages and leaves are read from storage and passed through
   * rewriteRegistrationContent on every read.
   */
  @TransactionalTouchBlob
  public Content getItem(final Context context)
      throws IOException
  {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    switch (assetKind) {
      case SERVICE_INDEX:
        return getServiceIndexContent();
      case REGISTRATION_INDEX:
        return facet(PackageMetadataFacet.class).getRegistrationIndex(assetName(context),
            context.getAttributes().require(ServiceIndex.class));
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        // storeItem rewrites only the Content it returns, so the stored blob is rewritten again
        // here on each get.
        Asset asset = findAsset(assetName(context));
        return asset == null ? null
            : rewriteRegistrationContent(assetKind,
            assetName(context),
            toContent(asset, storageTx().requireBlob(asset.requireBlobRef())));
      case CONTENT:
        // Package content is found through its component (package id plus version) in this
        // repository rather than by name, and an asset without a blob counts as missing.
        asset = findComponentAsset(context);
        return asset == null || asset.blobRef() == null ? null
            : toContent(asset, storageTx().requireBlob(asset.requireBlobRef()));
      default:
        // Other kinds are looked up by the trimmed request path that assetName returns.
        asset = findAsset(assetName(context));
        return asset == null ? null : toContent(asset, storageTx().requireBlob(asset.requireBlobRef()));
    }
  }

  /**
   * Stores the content under the asset name for the request's asset kind; registration metadata is rewritten
   * after storing.
   */
  public Content storeItem(final Context context, final Content content)
      throws IOException
  {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case SERVICE_INDEX:
        return storeServiceIndex(content);
      case REGISTRATION_INDEX:
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        // The asset is stored first and the rewrite is applied to the stored result, so the caller
        // gets the rewritten form.
        return rewriteRegistrationContent(assetKind,
            assetName(context),
            NugetAssetUtils.storeContent(getRepository(), content, assetName(context)));
      case CONTENT:
        // Package content uses its own TransactionalStoreBlob transaction in storePackageContent.
        return storePackageContent(context, content);
      default:
        return NugetAssetUtils.storeContent(getRepository(), content, assetName(context));
    }
  }

  @TransactionalTouchMetadata
  public void setCacheInfo(final Context context, final Content content, final CacheInfo cacheInfo) {
    // Fails on a null cacheInfo before any lookup, so the debug path below never sees one.
    Objects.requireNonNull(cacheInfo);
    Asset asset = findAsset(assetName(context));

    if (asset == null) {
      log.debug(
          "Attempting to set cache info for non-existent nuget asset: {} on repository: {}",
          assetName(context), getRepository().getName());
      return;
    }

    log.debug("Updating cacheInfo for asset: {} on repository: {} to {}", asset.name(), getRepository().getName(),
        cacheInfo);

    // applyToAsset changes the asset in memory only, and saveAsset persists it within this
    // metadata transaction.
    CacheInfo.applyToAsset(asset, cacheInfo);
    storageTx().saveAsset(asset);
  }

  protected abstract Content getServiceIndexContent() throws IOException;

  protected abstract Content storeServiceIndex(Content content) throws IOException;

  /**
   * path is the asset name from assetName, and the returned Content is what the caller receives in
   * place of the given one.
   */
  protected abstract Content rewriteRegistrationContent(AssetKind assetKind, String path, Content content)
      throws IOException;

  @Nullable
  private Asset findComponentAsset(final Context context) {
    // The search is limited to this repository alone.
    Component component = findComponent(storageTx(),
        getContentPackageId(context),
        getContentVersion(context),
        singletonList(getRepository()));
    if (component == null) {
      return null;
    }
    // Only the component's first asset is used, which storePackageContent keeps as the single
    // named package asset.
    return storageTx().firstAsset(component);
  }

  /**
   * Every version of a package gets its own asset name built from the id and version. The service
   * index always uses the fixed name "index.json", and all other kinds use the request path with
   * its slashes trimmed by trimSlashes.
   */
  private String assetName(final Context context) {
    switch (context.getAttributes().require(AssetKind.class)) {
      case SERVICE_INDEX:
        return "index.json";
      case CONTENT:
        return joinPath(getContentPackageId(context), getContentVersion(context));
      default:
        return trimSlashes(context.getRequest().getPath());
    }
  }

  private Content storePackageContent(final Context context, final Content content)
      throws IOException
  {
    String packageId = getContentPackageId(context);
    String version = getContentVersion(context);
    String assetName = assetName(context);
    StorageFacet storageFacet = getRepository().facet(StorageFacet.class);

    // The upload is hashed into a temp blob before the transaction opens, and try-with-resources
    // closes the temp blob only after the transactional call returns or throws.
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      return TransactionalStoreBlob
          .operation.throwing(IOException.class).withDb(getRepository().facet(StorageFacet.class).txSupplier())
          .call(() -> {
            Component component = findOrCreatePackageComponent(packageId, version);
            Asset asset = findOrCreatePackageAsset(assetName, version, component);
            // updateAsset must attach the temp blob first, because a newly created asset has no
            // blob ref for requireBlobRef until then.
            return toContent(updateAsset(storageTx(), assetName, asset, tempBlob, content),
                storageTx().requireBlob(asset.requireBlobRef()));
          });
    }
  }

  /**
   * Needs an open transaction. A new component gets "id" and "version" format attributes, while an
   * existing component is returned as it is.
   */
  public Component findOrCreatePackageComponent(final String packageId, final String version) {
    Component component = findComponent(storageTx(), packageId, version, singletonList(getRepository()));
    if (component == null) {
      component = NugetComponentHelper.createComponent(storageTx(), getRepository(), packageId, version);
      component.formatAttributes().set("id", packageId);
      component.formatAttributes().set("version", version);
      storageTx().saveComponent(component);
    }
    return component;
  }

  /**
   * Only a newly created asset gets "is_prerelease" and a download count of 0, and an existing
   * asset keeps its attributes.
   */
  public Asset findOrCreatePackageAsset(final String name, final String version, final Component component) {
    Asset asset = findAssetWithName(storageTx(), name, component);
    if (asset == null) {
      asset = createAssetWithName(storageTx(), name, getRepository(), component);
      asset.formatAttributes().set("is_prerelease", isPrerelease(version));
      asset.formatAttributes().set("version_download_count", 0);
      storageTx().saveAsset(asset);
    }
    return asset;
  }

  /**
   * A '-' marks a prerelease only if it comes after index 0 and before any '+' metadata.
   * "1.0.0-beta" gives true, "1.0.0+build-1" has '+' at 5 before '-' at 11 and gives false, and
   * "1.0.0" gives false.
   */
  protected boolean isPrerelease(String version) {
    int prereleaseIdx = version.indexOf('-');
    int metadataIdx = version.indexOf('+');
    return prereleaseIdx > 0 && (metadataIdx == -1 || prereleaseIdx < metadataIdx);
  }

  @Nullable
  protected Asset findAsset(final String name) {
    // The lookup covers the whole repository and is not limited to one component.
    return findAssetWithName(storageTx(), name, getRepository());
  }

  protected void deleteAsset(final String assetName) {
    Asset asset = findAsset(assetName);
    // A missing asset is ignored, so deleting twice does nothing the second time.
    if (asset != null) {
      storageTx().deleteAsset(asset);
    }
  }

  private StorageTx storageTx() {
    // Only works inside an open UnitOfWork.
    return (StorageTx) UnitOfWork.currentTx();
  }
}
