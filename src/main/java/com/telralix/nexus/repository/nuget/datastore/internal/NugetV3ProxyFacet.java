/*
 * Proxy logic for NuGet V3 repositories: serving requests, storing upstream responses, recording
 * cache verification, and building the upstream URL for each kind of request. Every public entry
 * point reads the request's AssetKind from the context attributes and branches on it, so that
 * attribute must be set before any of them is called. Reads of packages come from the local
 * content facet, while other reads go through NugetProxyDispatcherFacet and may have upstream URLs
 * in the metadata rewritten. Stored service indexes are converted to their upstream form first. A
 * repository-update event that changes the remote URL removes the cached service index.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheControllerHolder;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils.assetName;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.buildRemoteUriOptional;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.toUpstreamServiceIndex;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.trimSlashes;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentVersion;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getMetadataPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getMetadataPath;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3ProxyFacet
    extends FacetSupport
{
  /**
   * Decides which asset kinds carry rewritable URLs and rewrites them; get is its only user.
   */
  private final NugetV3ProxyRewriteUrlsMetadataProcessor metadataProcessor;

  @Autowired
  public NugetV3ProxyFacet(final NugetV3ProxyRewriteUrlsMetadataProcessor metadataProcessor) {
    this.metadataProcessor = metadataProcessor;
  }

  /**
   * Returns null when nothing is found, whether the package is absent locally or the dispatcher
   * yields no content.
   */
  public Content get(final Context context) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    // Packages are served only from the local store by id and version; this branch never calls the
    // dispatcher.
    if (assetKind == AssetKind.PACKAGE) {
      NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
      return facet(NugetContentFacet.class)
          .get(coords.getId(), coords.getVersion())
          .orElse(null);
    }

    // Every other kind comes from the dispatcher facet, and a null result is passed straight back.
    Content original = facet(NugetProxyDispatcherFacet.class).getSuper(context);

    if (original == null) {
      return null;
    }

    // A context attribute set to true asks for the upstream bytes untouched, skipping URL
    // rewriting entirely.
    boolean returnsOriginalContentParam = getReturnsOriginalContentParam(context);
    if (returnsOriginalContentParam) {
      return original;
    }

    // Kinds the processor does not treat as rewritable are returned unchanged.
    return metadataProcessor.isMetadataRewritable(assetKind) ? metadataProcessor.rewriteUrls(context, original) : original;
  }

  /**
   * Identity mapping: the URI comes back unchanged.
   */
  public URI normalizeURLPath(final URI remoteURI) {
    return remoteURI;
  }

  /**
   * Each asset kind maps to a cache type, so all assets of one kind share the cache controller
   * registered for that type in the dispatcher's holder.
   */
  @Nonnull
  protected CacheController getCacheController(@Nonnull final Context context) {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    NugetProxyDispatcherFacet proxyDispatcherFacet = facet(NugetProxyDispatcherFacet.class);
    CacheControllerHolder cacheControllerHolder = proxyDispatcherFacet.getCacheControllerHolder();
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  /**
   * Null when no asset has the name derived from the request or when its download yields nothing.
   */
  @Nullable
  protected Content getCachedContent(final Context context) {
    String assetName = assetName(context);
    return facet(NugetContentFacet.class).findAsset(assetName)
        .flatMap(asset -> facet(NugetContentFacet.class).download(asset))
        .orElse(null);
  }

  /**
   * Each branch returns a download of the asset just written, so the caller serves the stored copy
   * rather than the incoming content.
   */
  public Content store(final Context context, final Content content) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    switch (assetKind) {
      // Service indexes are converted before storage and saved under a fixed name; see
      // storeServiceIndex.
      case SERVICE_INDEX:
        return storeServiceIndex(content);
      // Package files are keyed by the id and version from the request path; every other kind is
      // stored as metadata under its asset name.
      case CONTENT:
        String packageId = NugetContentMatcher.getContentPackageId(context);
        String version = NugetContentMatcher.getContentVersion(context);
        return facet(NugetContentFacet.class).putPackage(packageId, version, content).download();
      default:
        String assetName = assetName(context);
        return facet(NugetContentFacet.class).putMetadata(assetName, content).download();
    }
  }

  public void indicateVerified(final Context context, final Content content, final CacheInfo cacheInfo)
      throws IOException
  {
    // Checked before the lookup, so a null cacheInfo fails even when the asset does not exist.
    checkNotNull(cacheInfo);
    String assetName = assetName(context);
    Optional<FluentAsset> asset = facet(NugetContentFacet.class).findAsset(assetName);

    // A missing asset is logged at debug level only; the call returns normally without an error.
    if (!asset.isPresent()) {
      log.debug("Attempting to set cache info for non-existent nuget asset: {} on repository: {}",
          assetName, getRepository().getName());
      return;
    }
    else {
      log.debug("Updating cacheInfo for asset: {} on repository: {} to {}",
          asset.get().path(), getRepository().getName(), cacheInfo);
    }

    // Records the new cache info on the stored asset.
    asset.get().markAsCached(cacheInfo);
  }

  /**
   * Builds the upstream URL for the request's asset kind. IO and URI syntax errors are rethrown
   * unchecked. Null when no URL is found (the upstream's service index lists no resource for the request).
   */
  public String getUrl(@Nonnull final Context context) {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    try {
      switch (assetKind) {
        // The service index is the configured remote URL itself, with no path appended.
        case SERVICE_INDEX:
          return facet(ProxyFacet.class).getRemoteUrl().toString();
        // Unlike registration pages and leaves, the index path is built from the package id plus
        // "index.json".
        case REGISTRATION_INDEX: {
          String id = getMetadataPackageId(context);
          String path = joinPath(id, "index.json");

          return buildRemoteUriOptional(context, path).map(URI::toString).orElse(null);
        }
        // Pages and leaves reuse the metadata path from the request unchanged.
        case REGISTRATION_PAGE:
        case REGISTRATION_LEAF:
          String path = getMetadataPath(context);
          return buildRemoteUriOptional(context, path).map(URI::toString).orElse(null);
        case CONTENT:
          String id = getContentPackageId(context);
          String version = getContentVersion(context);
          // For id "foo" and version "1.0.0" the file name is "foo.1.0.0.nupkg", joined under the
          // id and version.
          String packageName = joinPath(id, version, format("%s.%s.nupkg", id, version));

          Optional<URI> uri = buildRemoteUriOptional(context, packageName);

          // When no base URL can be built, the package-content facet is asked to find the URL in
          // stored metadata files instead.
          if (uri.isPresent()) {
            return uri.get().toString();
          }

          // look up the content url in the metadata files
          return facet(NugetV3ProxyPackageContentFacet.class)
              .lookForPackageContentUrlInMetadataFiles(id, version)
              .orElse(null);
        case VERSIONS:
          String packageId = getContentPackageId(context);
          String packageVersionsPath = joinPath(packageId, "index.json");
          return buildRemoteUriOptional(context, packageVersionsPath).map(URI::toString).orElse(null);
        // Repository signatures use the resolved base URL with no extra path.
        case REPOSITORY_SIGNATURES:
          return buildRemoteUriOptional(context).map(URI::toString).orElse(null);
        case REPOSITORY_SIGNATURES_CERTIFICATES:
          return getCertificateUrl(context);
        // The manifest file is named after the id only, e.g. "foo.nuspec" under "foo" and its
        // version.
        case MANIFEST:
          String manifestId = getContentPackageId(context);
          String packageVersion = getContentVersion(context);
          return buildRemoteUriOptional(
              context,
              joinPath(
                  manifestId,
                  packageVersion,
                  format("%s.nuspec", manifestId)
              )
          ).map(URI::toString).orElse(null);
        // Any asset kind not listed above fails loudly instead of returning null.
        default:
          throw new RuntimeException("Unsupported type: " + context.getAttributes().require(AssetKind.class).name());
      }
    }
    catch (IOException | URISyntaxException e) {
      throw new RuntimeException("Unable to build remote URL for request: " + context.getRequest(), e);
    }
  }

  /**
   * AllowConcurrentEvents lets the Guava event bus call this on several threads at once, so the
   * method keeps no state of its own.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEvent event) {
    // Only acts when the facet is present; this drops the index that was cached from the old
    // upstream.
    if (shouldRemoveServiceIndex(event)) {
      optionalFacet(NugetV3ServiceIndexFacet.class).ifPresent(NugetV3ServiceIndexFacet::removeServiceIndex);
    }
  }

  /**
   * True only for an update event on this very repository, when it is a proxy and the remote URL
   * differs from the old configuration.
   */
  private boolean shouldRemoveServiceIndex(final RepositoryEvent event) {
    // Only updates of this proxy repository can change its remote URL.
    if (event.getRepository().equals(getRepository()) && event.getRepository().getType() instanceof ProxyType
        && event instanceof RepositoryUpdatedEvent) {
      RepositoryUpdatedEvent repositoryUpdatedEvent = (RepositoryUpdatedEvent) event;
      Configuration oldConfiguration = repositoryUpdatedEvent.getOldConfiguration();

      // requireNonNull throws if the old configuration carries no attributes map; the URL is read
      // from its "proxy" section under "remoteUrl".
      Map<String, Map<String, Object>> attributes = requireNonNull(oldConfiguration.getAttributes());
      // Both URLs pass through trimSlashes before comparison, so differences it removes do not
      // count as a change.
      String previousUrl = trimSlashes(attributes.get("proxy").get("remoteUrl").toString());
      String currentUrl =  trimSlashes(facet(ProxyFacet.class).getRemoteUrl().toString());

      return !previousUrl.equals(currentUrl);
    }

    return false;
  }

  /**
   * Needs a RepositorySignaturesIndex already placed in the context attributes; null when it is
   * absent or no certificate matches the request's fingerprint.
   */
  private String getCertificateUrl(final Context context) {
    RepositorySignaturesIndex repositorySignaturesIndex = (RepositorySignaturesIndex) context.getAttributes()
        .get(RepositorySignaturesIndex.class);
    if (repositorySignaturesIndex != null) {
      String certificateFingerprint = NugetMetadataMatcher.getCertificateFingerprint(context);
      return facet(NugetV3ProxyRepositorySignaturesFacet.class)
          .getRepositorySignaturesCertificate(repositorySignaturesIndex, certificateFingerprint)
          .map(v -> v.getContentUrl())
          .orElse(null);
    }
    return null;
  }

  /**
   * Deserializes the upstream index, converts it with toUpstreamServiceIndex, re-serializes it as
   * JSON, and copies the original content's attributes onto the new content before storing it at
   * "/index.json".
   */
  private Content storeServiceIndex(final Content content) throws IOException {
    ServiceIndex serviceIndex = NugetAssetUtils.deserialize(content, ServiceIndex.class);
    ServiceIndex upstreamServiceIndex = toUpstreamServiceIndex(serviceIndex);
    Content upstreamContent = NugetAssetUtils.asJsonContent(upstreamServiceIndex);
    NugetAssetUtils.copyAttributes(content, upstreamContent);

    return facet(NugetContentFacet.class).putMetadata("/index.json", upstreamContent).download();
  }

  /**
   * TRUE.equals treats a missing attribute (null) the same as false.
   */
  private boolean getReturnsOriginalContentParam(final Context context) {
    return TRUE.equals(context.getAttributes().get("RETURNS_ORIGINAL_CONTENT", Boolean.class));
  }
}
