/*
 * Abstract base for NuGet v3 proxy repositories that reads and stores cached upstream content,
 * choosing what to do from the AssetKind attribute on the request context. Registration index
 * reads go to PackageMetadataFacet with the context's ServiceIndex, repository signatures go to
 * NugetV3ProxyRepositorySignatures, and package downloads use the first asset of the component
 * matching the URL's package id and version. Storing a package ingests the blob, finds or creates
 * its component and asset, sets format attributes only when they are created, then attaches the
 * blob and marks the asset cached. Subclasses supply service-index handling and registration
 * rewriting.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v3;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.internal.v3.packagemetadata.PackageMetadataFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignatures;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.utils.FormatAttributesUtils;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public abstract class ContentNugetV3ProxyFacet
    extends FacetSupport
{
  @Nullable
  public Content getItem(final Context context) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case SERVICE_INDEX:
        return getServiceIndexContent();
      case REGISTRATION_INDEX:
        // Registration indexes are never read as stored assets here; PackageMetadataFacet builds
        // them from the asset name and the ServiceIndex that must already be on the context.
        return facet(PackageMetadataFacet.class).getRegistrationIndex(NugetAssetUtils.assetName(context),
            context.getAttributes().require(ServiceIndex.class));
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        Optional<FluentAsset> asset = findAsset(NugetAssetUtils.assetName(context));
        return asset.isPresent() ? rewriteRegistrationContent(assetKind,
                NugetAssetUtils.assetName(context),
                asset.get().download()) : null;
      case CONTENT:
        Optional<FluentAsset> fluentAsset = findComponentAsset(context);
        // An asset record without an attached blob counts as absent, so null is returned and the
        // package is not served from an empty record.
        return fluentAsset.isPresent() && fluentAsset.get().blob().isPresent() ? fluentAsset.get().download() : null;
      case REPOSITORY_SIGNATURES:
        return getRepositorySignatures(context);
    }

    // Unlisted kinds are served as plain stored assets by path, or null when nothing is stored
    // there.
    Optional<FluentAsset> asset = findAsset(NugetAssetUtils.assetName(context));
    return asset.map(FluentAsset::download).orElse(null);
  }

  @Nullable
  private Content getRepositorySignatures(final Context context) {
    NugetV3ProxyRepositorySignatures facet = context.getRepository().facet(NugetV3ProxyRepositorySignatures.class);
    String assetPath = facet.getAssetPathRepositorySignaturesIndex(context);
    String repositorySignaturesPath = NugetMetadataMatcher.getRepositorySignaturesPath(context);
    // The stored signatures index is read and rewritten against the signatures path matched from
    // the request.
    return facet.getAndRewriteSignaturesIndex(assetPath, repositorySignaturesPath);
  }

  public Content storeItem(final Context context, final Content content) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case SERVICE_INDEX:
        return storeServiceIndex(content);
      case REGISTRATION_INDEX:
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        return rewriteRegistrationContent(assetKind,
                NugetAssetUtils.assetName(context),
                NugetAssetUtils.storeContent(getRepository(), content, NugetAssetUtils.assetName(context)));
      case CONTENT:
        return storePackageContent(context, content);
      case REPOSITORY_SIGNATURES:
        return storeRepositorySignature(context, content);
    }
    return NugetAssetUtils.storeContent(getRepository(), content, NugetAssetUtils.assetName(context));
  }

  private Content storeRepositorySignature(final Context context, final Content content) throws IOException {
    NugetV3ProxyRepositorySignatures repositorySignaturesFacet = context.getRepository().facet(NugetV3ProxyRepositorySignatures.class);
    String signaturesAssetPath = repositorySignaturesFacet.getAssetPathRepositorySignaturesIndex(context);
    // The index is stored before it is read back, so the response is the rewritten form of what
    // was just saved rather than the upstream bytes.
    repositorySignaturesFacet.storeRepositorySignaturesIndex(signaturesAssetPath, content);
    String repositorySignaturesPath = NugetMetadataMatcher.getRepositorySignaturesPath(context);
    return repositorySignaturesFacet.getAndRewriteSignaturesIndex(signaturesAssetPath, repositorySignaturesPath);
  }

  public void setCacheInfo(final Context context, final Content content,  final CacheInfo cacheInfo) {
    Objects.requireNonNull(cacheInfo);

    Optional<FluentAsset> fluentAsset = findAsset(NugetAssetUtils.assetName(context));
    // A missing asset is logged and skipped instead of failing, so cache info for content never
    // stored is ignored.
    if (!fluentAsset.isPresent()) {
      log.debug("Attempting to set cache info for non-existent nuget asset: {} on repository: {}",
          NugetAssetUtils.assetName(context), getRepository().getName());
      return;
    }
    log.debug("Updating cacheInfo for asset: {} on repository: {} to {}",
        fluentAsset.get().path(), getRepository().getName(), cacheInfo);
    fluentAsset.get().markAsCached(cacheInfo);
  }


  protected abstract Content getServiceIndexContent() throws IOException;

  protected abstract Content storeServiceIndex(Content content) throws IOException;


  protected abstract Content rewriteRegistrationContent(final AssetKind assetKind, final String assetName, final Content content) throws IOException;

  private Optional<FluentAsset> findComponentAsset(final Context context) {
    return getRepository().facet(ContentFacet.class).components()
        .name(NugetContentMatcher.getContentPackageId(context))
        .version(NugetContentMatcher.getContentVersion(context)).find()
        .flatMap(c -> c.assets().stream().findFirst());
  }

  @SneakyThrows
  private Content storePackageContent(final Context context, final Content content) {
    String packageId =  NugetContentMatcher.getContentPackageId(context);
    String version = NugetContentMatcher.getContentVersion(context);
    String assetName = NugetAssetUtils.assetName(context);

    // The blob is ingested before the component lookup, and try-with-resources closes the
    // temporary blob after attach has taken it.
    try (TempBlob tempBlob = getRepository().facet(ContentFacet.class).blobs().ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      FluentComponent component = findOrCreatePackageComponent(packageId, version);
      // markAsCached is given the incoming content, and the download of the updated asset is
      // returned.
      return findOrCreatePackageAsset(assetName, version, component).attach(tempBlob).markAsCached(content).download();
    }
  }

  public FluentComponent findOrCreatePackageComponent(final String id, final String version) {
    FluentComponentBuilder componentBuilder = getRepository().facet(ContentFacet.class).components()
        .name(id)
        .version(version);

    // An existing component is returned untouched; only a newly created one gets its id and
    // version format attributes.
    FluentComponent component = componentBuilder.find().orElse(null);
    if (component == null) {
      component = componentBuilder.getOrCreate();
      Map<String, Object> formatAttributes = ImmutableMap.of("id", id, "version", version);
      FormatAttributesUtils.setFormatAttributes(component, formatAttributes);
    }
    return component;
  }

  public FluentAsset findOrCreatePackageAsset(final String assetName,
                                        final String version,
                                        final FluentComponent component)
  {
    FluentAssetBuilder assetBuilder = getRepository().facet(ContentFacet.class).assets()
        .path(assetName)
        .component(component);

    // An existing asset at this path for the component is reused as is; createAsset runs only when
    // none is found.
    return assetBuilder.find().orElseGet(() -> createAsset(assetBuilder, version));
  }

  private FluentAsset createAsset(final FluentAssetBuilder assetBuilder, final String version) {
    // save creates the asset, and the format attributes set afterwards start the download count at
    // 0 with a prerelease flag from the version string.
    FluentAsset asset = assetBuilder.save();
    Map<String, Object> formatAttributes = ImmutableMap.of(
        "is_prerelease", isPrerelease(version),
        "version_download_count", 0);
    FormatAttributesUtils.setFormatAttributes(asset, formatAttributes);
    return asset;
  }

  protected boolean isPrerelease(final String version) {
    int prereleaseIdx = version.indexOf('-');
    int metadataIdx = version.indexOf('+');
    // A '-' counts as prerelease only past the first character and before any '+'. "1.0.0-beta"
    // has '-' at 5 and no '+', so true; "1.0.0+build-1" has '+' at 5 before '-' at 11, so false.
    if (prereleaseIdx > 0 && (metadataIdx == -1 || prereleaseIdx < metadataIdx)) {
      return true;
    } else {
      return false;
    }
  }

  protected Optional<FluentAsset> findAsset(final String assetName) {
    return facet(ContentFacet.class).assets().path(assetName).find();
  }

  protected void deleteAsset(final String assetName) {
    Optional<FluentAsset> asset = findAsset(assetName);
    // Nothing happens when no asset exists at the path.
    asset.ifPresent(FluentAsset::delete);
  }
}
