/*
 * Serves and stores NuGet v3 content for a hosted repository, choosing what to do from the
 * AssetKind attribute that routing puts on the request context. Package lookups and package stores
 * go through NugetContentFacet, while registration pages, registration leaves and every unlisted
 * kind are read from and written to assets by path through ContentFacet. Version listings are
 * sorted with NugetV3SemVerComparator, and a package lookup that misses on the exact version
 * retries against components whose version normalizes to the requested string. The service-index
 * and registration-rewrite hooks are protected so subclasses can replace them; here the
 * service-index hooks throw and rewriting returns content unchanged.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v3;

import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SemVerComparator;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import lombok.SneakyThrows;
import com.google.common.hash.HashCode;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Named
public class ContentNugetV3HostedFacet
    extends FacetSupport
    implements NugetV3HostedFacet
{
  @Override
  public AvailableVersions getPackageVersions(final String packageId) {
    // Every stored component for the id contributes its raw version, so an unknown package yields
    // an empty list rather than an error.
    List<String> versions = facet(NugetContentFacet.class).findComponents(packageId)
        .stream()
        .map(Component::version)
        .sorted(NugetV3SemVerComparator.INSTANCE)
        .collect(Collectors.toList());

    AvailableVersions availableVersions = new AvailableVersions();
    availableVersions.setVersions(versions);
    return availableVersions;
  }

  @Override
  public Optional<Content> getAssetContent(final String packageId, final String version) {
    try {
      // The exact-version lookup runs first; the normalized scan below only runs when it finds
      // nothing.
      Optional<Content> content = facet(NugetContentFacet.class).get(packageId, version);
      if(!content.isPresent()) {
        content = findByNormalizedVersion(packageId, version);
      }
      return content;
    }
    catch (IOException e) {
      // The IOException is logged and turned into an empty result, so callers see a read failure
      // the same way as a missing package.
      log.error("Failed to get NuGet asset {}:{} from {}", packageId, version, getRepository().getName(), e);
    }

    return Optional.empty();
  }

  protected Optional<Content> findByNormalizedVersion(final String packageId, final String version)
      throws IOException
  {
    // Scans all components of the package and keeps the first, in findComponents order, whose
    // version normalizes to the requested string. A component whose version cannot be normalized
    // maps to null and never matches.
    Optional<FluentComponent> binary = facet(NugetContentFacet.class).findComponents(packageId).stream()
        .filter(component -> {
          String componentVersion = component.version();
          String componentNormalizedVersion = NugetDataUtils.buildNormalizeVersion(componentVersion).orElse(null);
          return version.equals(componentNormalizedVersion);
        }).findFirst();
    if (binary.isPresent()) {
      FluentComponent component = binary.get();
      // The match is fetched again by its stored name and version, so the content returned is that
      // of the version as it was stored, not as it was requested.
      return getRepository().facet(NugetContentFacet.class).get(component.name(), component.version());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public Content getItem(final Context context) throws IOException
  {
    // require makes a request without an AssetKind attribute fail here instead of falling through
    // to the path lookup.
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case SERVICE_INDEX:
        return getServiceIndexContent();

      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        // The asset path comes from the context, and the downloaded content passes through the
        // rewrite hook; a missing asset gives null, not an exception.
        return getRepository().facet(ContentFacet.class).assets()
            .path(NugetAssetUtils.assetName(context)).find()
            .map(asset -> rewriteRegistrationContent(assetKind, NugetAssetUtils.assetName(context), asset.download()))
            .orElse(null);

      case CONTENT:
        // A package download serves the first asset of the component named by the URL's id and
        // version; null results when the component is missing or has no assets.
        return getRepository().facet(ContentFacet.class).components()
            .name(NugetContentMatcher.getContentPackageId(context))
            .version(NugetContentMatcher.getContentVersion(context)).find()
            .map(FluentComponent::assets)
            .map(Collection::stream)
            .map(Stream::findFirst)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(FluentAsset::download)
            .orElse(null);
      case REPOSITORY_SIGNATURES:
        return getRepositorySignatures(context);
    }

    // Kinds not handled above, including REGISTRATION_INDEX, are served straight from the asset
    // stored at the context's path.
    return getRepository().facet(ContentFacet.class).assets()
        .path(NugetAssetUtils.assetName(context)).find()
        .map(FluentAsset::download)
        .orElse(null);
  }

  // operation only applies to NuGet proxy repositories
  private Content getRepositorySignatures(Context context) {
    throw new UnsupportedOperationException("Proxy-only operation");
  }

  @Override
  public Content storeItem(final Context context, final Content content) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case SERVICE_INDEX:
        return storeServiceIndex(content);
      case REGISTRATION_INDEX:
      case REGISTRATION_PAGE:
      case REGISTRATION_LEAF:
        // The content is saved at its asset path first, and the saved copy's download is what goes
        // through the rewrite hook.
        return rewriteRegistrationContent(assetKind,
            NugetAssetUtils.assetName(context),
            storeContent(getRepository(), content, NugetAssetUtils.assetName(context)));
      case CONTENT:
        return storePackageContent(context, content);
    }

    // Kinds not listed above, REPOSITORY_SIGNATURES among them, are saved as plain assets at the
    // context's path.
    return storeContent(getRepository(), content, NugetAssetUtils.assetName(context));
  }

  private Content storePackageContent(final Context context, final Content content) throws IOException {
    String packageId =  NugetContentMatcher.getContentPackageId(context);
    String version = NugetContentMatcher.getContentVersion(context);
    // Package id and version come from the URL match, not from the package contents, unlike the
    // metadata-driven put below.
    return facet(NugetContentFacet.class).put(packageId, version, content);
  }

  /**
   * Store the given {@link Content} on an asset at the given path in the given repository.
   */
  @SneakyThrows
  private Content storeContent(final Repository repository, final Content content, final String assetName) {
    // The blob is hashed with NugetPackageUtils.HASH_ALGORITHMS during ingest. @SneakyThrows lets
    // an IOException from ingest or save escape without being declared, and try-with-resources
    // closes the temporary blob only after the asset has been saved with it.
    try (TempBlob blob = repository.facet(ContentFacet.class).blobs().ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      return repository.facet(ContentFacet.class).assets()
          .path(assetName)
          .blob(blob)
          .save()
          .download();
    }
  }

  @Override
  public void setCacheInfo(final Context context, final Content content, final CacheInfo cacheInfo) throws IOException {
    // A null cacheInfo fails fast, before any asset lookup.
    Objects.requireNonNull(cacheInfo);
    String assetName = NugetAssetUtils.assetName(context);

    Optional<FluentAsset> fluentAsset = getRepository().facet(ContentFacet.class).assets().path(assetName).find();
    String repositoryName = getRepository().getName();

    if (fluentAsset.isPresent()) {
      FluentAsset asset = fluentAsset.get();
      String assetPath = asset.path();
      log.debug("Updating cacheInfo for asset: {} on repository: {} to {}", assetPath, repositoryName, cacheInfo);
      asset.markAsCached(cacheInfo);
    }
    else {
      // A missing asset is only logged, so marking cache info on content that was never stored is
      // not an error.
      log.debug("Attempting to set cache info for non-existent nuget asset: {} on repository: {}", assetName,
          repositoryName);
    }
  }


  /**
   * Stores a package from its nuspec metadata and its bytes, at its normalized version.
   */
  public Content put(final Map<String, String> metadata, final TempBlob tempBlob) throws IOException {
    // The TempBlob is passed on as a Payload so this path shares the single private put with
    // hardLinkPut.
    return put(metadata, (Payload) tempBlob);
  }

  /**
   * Stores a package from its metadata and a blob already in the blob store.
   */
  public Content hardLinkPut(final Map<String, String> metadata, final Blob blob,
                             final Map<HashAlgorithm, HashCode> checksums) throws IOException
  {
    // The whole blob is read into memory and re-wrapped as an application/zip payload before being
    // stored like any upload.
    return put(metadata, new BytesPayload(blob.getBytes(), "application/zip"));
  }

  private Content put(final Map<String, String> metadata, final Payload payload) throws IOException {
    // The "ID" metadata entry is required; a missing id throws NullPointerException before
    // anything is stored.
    String id = Objects.requireNonNull(metadata.get("ID"));
    // The version used for the component is the normalized one, passed through checkVersion before
    // storage.
    String version = NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(metadata));
    Content content = facet(NugetContentFacet.class).put(id, version, payload);
    // After the put, the stored asset is tagged with a "nuget" attribute map of id, normalized
    // version and prerelease flag; if the asset cannot be found, no tag is written and the content
    // is still returned.
    facet(NugetContentFacet.class).findAsset(id, version).ifPresent(asset -> asset.withAttribute("nuget",
        Map.of("id", id, "version", version, "is_prerelease", NugetDataUtils.isPrerelease(metadata))));
    return content;
  }

  protected Content getServiceIndexContent() throws IOException {
    throw new UnsupportedOperationException("Hosted generates service index on the fly");
  }

  protected Content rewriteRegistrationContent(final AssetKind assetKind,
                                               final String assetName,
                                               final Content content)
  {
    return content;
  }

  protected Content storeServiceIndex(Content content) throws IOException {
    throw new UnsupportedOperationException("Hosted generates service index on the fly");
  }
}
