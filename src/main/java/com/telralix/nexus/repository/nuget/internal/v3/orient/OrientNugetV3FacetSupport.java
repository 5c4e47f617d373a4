/*
 * Reads and writes NuGet V3 content for a repository on the Orient storage layer, choosing each
 * path by the AssetKind attribute left on the request context. getItem and storeItem both dispatch
 * on that kind. Registration documents pass through the subclass hook rewriteRegistrationContent,
 * and repository signatures go through the signatures facet. Package files are tied to a component
 * found or created by package id and version, and every other kind is a plain asset keyed by
 * assetName. Storage calls read the transaction bound to the current UnitOfWork through storageTx,
 * so they only work while one is active; storePackageContent starts its own for package files.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientPackageMetadataFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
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

import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.createAssetWithName;
import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.findAssetWithName;
import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.storeContent;
import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.toContent;
import static com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils.updateAsset;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.trimSlashes;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentVersion;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getRepositorySignaturesPath;
import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.HASH_ALGORITHMS;
import static com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper.createComponent;
import static com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper.findComponent;
import static java.util.Collections.singletonList;

/**
 * Support class for OrientDB V3 facets that handle retrieval and storage of nuget content and metadata.
 */
public abstract class OrientNugetV3FacetSupport
    extends FacetSupport
{
  /**
   * Get item for provided context.
   *
   * @param context context of the request
   * @return payload of the item, or null when not found
   */
  @Nullable
  @TransactionalTouchBlob
  public Content getItem(final Context context) throws IOException {
    // require fails when no AssetKind was recorded on the context, so every request reaching here
    // must already carry one.
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    switch (assetKind) {
      case SERVICE_INDEX: {
        // The subclass decides where the service index comes from; the hosted subclass throws
        // UnsupportedOperationException here.
        return getServiceIndexContent();
      }
      case REGISTRATION_INDEX: {
        // The registration index is built by the package metadata facet rather than read from a
        // stored asset, and the ServiceIndex attribute must also be present on the context.
        return facet(OrientPackageMetadataFacet.class).getRegistrationIndex(
            assetName(context),
            context.getAttributes().require(ServiceIndex.class)
        );
      }
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF: {
        // Pages and leaves are stored assets keyed by assetName; a found document goes through the
        // subclass rewrite before it is returned, and a missing one yields null.
        Asset asset = findAsset(assetName(context));
        return asset == null ? null :
            rewriteRegistrationContent(
                assetKind,
                assetName(context),
                toContent(asset, storageTx().requireBlob(asset.requireBlobRef()))
            );
      }
      case CONTENT: {
        // Package files are found through their component, using the id and version taken from the
        // context, rather than by asset name; null comes back when the component, its first asset
        // or that asset's blob reference is missing.
        Asset asset = findComponentAsset(context);
        return asset == null || asset.blobRef() == null ? null :
            toContent(asset, storageTx().requireBlob(asset.requireBlobRef()));
      }
      case REPOSITORY_SIGNATURES: {
        return getRepositorySignatures(context);
      }
      default: {
        // Unlike the CONTENT branch, this one does not check for a blob reference first, so
        // requireBlobRef fails on an asset without one.
        Asset asset = findAsset(assetName(context));
        return asset == null ? null : toContent(asset, storageTx().requireBlob(asset.requireBlobRef()));
      }
    }
  }

  /**
   * Returns the stored signatures index rewritten against this repository's signatures path, or
   * null when the facet finds no asset or the asset has no blob reference. Because filter has
   * already passed, the get inside the lambda returns that same present asset.
   */
  @Nullable
  private Content getRepositorySignatures(final Context context) {
    final OrientNugetV3ProxyRepositorySignaturesFacet facet = context.getRepository()
        .facet(OrientNugetV3ProxyRepositorySignaturesFacet.class);

    final String assetPath = facet.getAssetPathRepositorySignaturesIndex(context);
    final Optional<Asset> repositorySignaturesIndexAssetOptional = facet.getRepositorySignaturesIndexAsset(assetPath);

    return repositorySignaturesIndexAssetOptional
        .filter(asset -> asset.blobRef() != null)
        .map(asset -> {
          final Asset repositorySignaturesIndexAsset = repositorySignaturesIndexAssetOptional.get();
          final Blob blob = storageTx().requireBlob(repositorySignaturesIndexAsset.requireBlobRef());

          Content content = toContent(repositorySignaturesIndexAsset, blob);

          String repositorySignaturesPath = NugetMetadataMatcher.getRepositorySignaturesPath(context);
          return facet.rewriteRepositorySignaturesIndex(content, repositorySignaturesPath);
        }).orElse(null);
  }

  /**
   * Persists content according to the AssetKind and returns content read back from storage.
   * Registration kinds are stored first and only then rewritten, so the stored document keeps the
   * form it arrived in while the caller receives the rewritten one.
   */
  public Content storeItem(final Context context, final Content content) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    switch (assetKind) {
      case SERVICE_INDEX:
        return storeServiceIndex(content);
      case REGISTRATION_INDEX:
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        return rewriteRegistrationContent(
            assetKind,
            assetName(context),
            storeContent(getRepository(), content, assetName(context))
        );
      case CONTENT:
        return storePackageContent(context, content);
      case REPOSITORY_SIGNATURES:
        return storeRepositorySignature(context, content);
      default:
        return storeContent(getRepository(), content, assetName(context));
    }
  }

  /**
   * Stores the signatures index at the path the facet derives, then rewrites the stored copy
   * against this repository's signatures path.
   */
  private Content storeRepositorySignature(final Context context, Content content) throws IOException {
    OrientNugetV3ProxyRepositorySignaturesFacet facet = context.getRepository()
        .facet(OrientNugetV3ProxyRepositorySignaturesFacet.class);

    final String assetPath = facet.getAssetPathRepositorySignaturesIndex(context);
    final Content storedContent = facet.storeRepositorySignaturesIndex(assetPath, content);
    final String repositorySignaturesPath = getRepositorySignaturesPath(context);

    return facet.rewriteRepositorySignaturesIndex(storedContent, repositorySignaturesPath);
  }

  /**
   * A null cacheInfo fails with NullPointerException before any lookup. A missing asset is only
   * logged at debug level, so setting cache info for content that was never stored does nothing.
   * Otherwise the cache fields are applied to the asset and saved within the touch-metadata
   * transaction.
   */
  @TransactionalTouchMetadata
  public void setCacheInfo(final Context context, final Content content, final CacheInfo cacheInfo) {
    Objects.requireNonNull(cacheInfo);

    Asset asset = findAsset(assetName(context));
    if (asset == null) {
      log.debug("Attempting to set cache info for non-existent nuget asset: {} on repository: {}",
          assetName(context), getRepository().getName());
      return;
    }
    log.debug("Updating cacheInfo for asset: {} on repository: {} to {}",
        asset.name(), getRepository().getName(), cacheInfo);
    CacheInfo.applyToAsset(asset, cacheInfo);
    storageTx().saveAsset(asset);
  }

  /**
   * getItem and storeItem return whatever these service index hooks produce, with no further
   * checks.
   */
  protected abstract Content getServiceIndexContent() throws IOException;

  protected abstract Content storeServiceIndex(final Content content) throws IOException;

  /**
   * Applied to every registration page and leaf read from storage and to every stored registration
   * document before it is returned; the hosted subclass returns the content unchanged.
   */
  protected abstract Content rewriteRegistrationContent(
      final AssetKind assetKind,
      final String assetName, //NOSONAR
      final Content content) throws IOException;

  /**
   * Resolves the component by package id and version within this repository only and returns the
   * first asset the transaction reports for it; any other assets of that component are ignored.
   */
  @Nullable
  private Asset findComponentAsset(final Context context) {
    final Component component = findComponent(
        storageTx(),
        getContentPackageId(context),
        getContentVersion(context),
        singletonList(getRepository())
    );

    if (component == null) {
      return null;
    }

    return storageTx().firstAsset(component);
  }

  /**
   * Derives the storage name from the AssetKind: the fixed name index.json for the service index,
   * the package id joined with the version by joinPath for package files, and for every other kind
   * the request path passed through trimSlashes.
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

  /**
   * Hashes the content into a temp blob with HASH_ALGORITHMS before the transaction starts.
   * Component lookup or creation, asset lookup or creation and the blob update then run inside one
   * store-blob transaction. The try-with-resources closes the temp blob once the call returns or
   * throws.
   */
  private Content storePackageContent(final Context context, final Content content) throws IOException {
    final String packageId = getContentPackageId(context);
    final String version = getContentVersion(context);
    final String filename = assetName(context);

    try (TempBlob tempBlob = getRepository().facet(StorageFacet.class)
        .createTempBlob(content, HASH_ALGORITHMS)) {
      return TransactionalStoreBlob.operation.throwing(IOException.class).withDb(
          getRepository().facet(StorageFacet.class).txSupplier()).call(() -> {
        Component component = findOrCreatePackageComponent(packageId, version);
        Asset asset = findOrCreatePackageAsset(filename, version, component);

        // Java evaluates arguments in order, so updateAsset runs before requireBlobRef is read
        // from the same asset.
        return toContent(
            updateAsset(storageTx(), filename, asset, tempBlob, content),
            storageTx().requireBlob(asset.requireBlobRef())
        );
      });
    }
  }

  /**
   * Must run inside an active UnitOfWork. A new component gets its id and version copied into its
   * format attributes and is saved before it is returned; an existing one is returned untouched.
   */
  public Component findOrCreatePackageComponent(final String packageId, final String version) {
    Component component = OrientNugetComponentHelper.findComponent(
        storageTx(),
        packageId,
        version,
        singletonList(getRepository())
    );

    if (component == null) {
      component = createComponent(storageTx(), getRepository(), packageId, version);
      component.formatAttributes().set("id", packageId);
      component.formatAttributes().set("version", version);
      storageTx().saveComponent(component);
    }
    return component;
  }

  /**
   * A new asset gets is_prerelease from isPrerelease(version) and a download count of 0, and is
   * saved at once; an existing asset keeps its attributes as they are.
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
   * A version counts as prerelease when it has a '-' that is not its first character and that
   * comes before any '+'. For 1.0.0-beta+build the dash at 5 precedes the plus at 10, giving true.
   * For 1.0.0+build-1 the plus at 5 comes before the dash at 11, giving false, and a dash at index
   * 0 also gives false.
   */
  protected boolean isPrerelease(final String version) {
    int prereleaseIdx = version.indexOf('-');
    int metadataIdx = version.indexOf('+');
    if (prereleaseIdx > 0 && (metadataIdx == -1 || prereleaseIdx < metadataIdx)) {
      return true;
    }
    return false;
  }

  /**
   * Looks the name up within this repository and returns null when no asset has it.
   */
  @Nullable
  protected Asset findAsset(final String name) {
    return findAssetWithName(storageTx(), name, getRepository());
  }

  /**
   * A name with no asset is ignored.
   */
  protected void deleteAsset(final String assetName) {
    Asset asset = findAsset(assetName);
    if (asset != null) {
      storageTx().deleteAsset(asset);
    }
  }

  /**
   * Returns the transaction of the current UnitOfWork, so every caller depends on an annotation or
   * an explicit operation having opened one.
   */
  private StorageTx storageTx() {
    return UnitOfWork.currentTx();
  }
}
