/*
 * Proxies a remote NuGet v3 feed. It builds the upstream URL for each asset kind, fetches through
 * NugetProxyFacet, and rewrites upstream service index and registration JSON so that resource ids
 * and links point at this repository. When the service index is stored, it is parsed, its ids are
 * rewritten, and it is cached per repository in NugetServicesCache and then stored as
 * "index.json". getServiceIndex reads the cache first and falls back to a ProxyFacet request. Each
 * registration rewrite calls getServiceIndex, so a service index that cannot be obtained makes
 * metadata rewriting throw. invalidateServiceIndex and doDelete drop only the cached entry, and
 * removeServiceIndex deletes only the stored asset.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.NugetProxyFacet;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.PackageMetadataFacet;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalDeleteBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.readContent;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.storeContent;
import static com.telralix.nexus.repository.nuget.internal.NugetAssetUtils.toContent;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.REWRITE_PATH_BY_RESOURCE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.buildProxyUrl;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.buildRemoteUri;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.rewriteIds;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.rewriteServiceIds;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.getContentVersion;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getMetadataPackageId;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getMetadataPath;

/**
 * Nuget v3 proxy facet implementation.
 */
@Named
@Facet.Exposed
public class NugetV3ProxyFacetImpl
    extends NugetV3FacetSupport
    implements NugetV3ServiceIndexFacet, NugetProxy
{
  /**
   * Parses and writes back the service index and registration models.
   */
  private final ObjectMapper objectMapper;

  /**
   * Holds the parsed service index for each repository.
   */
  private final NugetServicesCache servicesCache;

  @Inject
  public NugetV3ProxyFacetImpl(final ObjectMapper objectMapper, final NugetServicesCache servicesCache) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.servicesCache = Objects.requireNonNull(servicesCache);
  }

  @Override
  public ServiceIndex getServiceIndex() {
    // A cached index may still contain upstream ids, so matching resources are rewritten before it
    // is returned. On a miss the index read from the proxy is returned without being cached here.
    ServiceIndex cachedServiceIndex = servicesCache.getServiceIndex(getRepository());
    if (cachedServiceIndex != null) {
      maybeUpdateServiceIds(cachedServiceIndex);
      return cachedServiceIndex;
    }

    try {
      // This builds a GET /index.json context tagged SERVICE_INDEX, so that ProxyFacet and the
      // getItem, storeItem and getUrl switches treat it like a client request for the service
      // index.
      Request request = new Request.Builder().action("GET").path("/index.json").build();
      Context serviceIndexRequestContext = new Context(getRepository(), request);
      serviceIndexRequestContext.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);
      Content serviceIndexContent = facet(ProxyFacet.class).get(serviceIndexRequestContext);
      if (serviceIndexContent != null) {
        return readServiceIndex(serviceIndexContent.openInputStream());
      }
    }
    catch (IOException e) {
      log.error("Unable to retrieve service index for repository: {}", getRepository().getName(), e);
    }

    // Reached when the proxy returns no content or an IOException was logged above, so callers get
    // an unchecked exception instead of null.
    throw new RuntimeException("Service Index unavailable");
  }

  @Override
  public void invalidateServiceIndex() {
    // Only the cached copy is dropped, and the stored "index.json" asset stays.
    servicesCache.removeServiceIndex(getRepository());
  }

  @Override
  public void removeServiceIndex() {
    // The UnitOfWork is ended in finally even when deletion throws, and the cache is left
    // untouched.
    UnitOfWork.begin(getRepository().facet(StorageFacet.class).txSupplier());

    try {
      deleteServiceIndex();
    }
    finally {
      UnitOfWork.end();
    }
  }

  @Override
  public String getUrl(final Context context) {
    try {
      // The returned paths are relative and resolved by buildRemoteUri. For example, id "Foo" and
      // version "1.0.0" give joinPath("Foo", "1.0.0", "Foo.1.0.0.nupkg") for CONTENT and
      // joinPath("Foo", "1.0.0", "Foo.nuspec") for MANIFEST.
      switch (context.getAttributes().require(AssetKind.class)) {
        case SERVICE_INDEX:
          // The service index alone returns an empty string instead of a URI built by
          // buildRemoteUri.
          return "";
        case REGISTRATION_INDEX:
          return buildRemoteUri(context, joinPath(getMetadataPackageId(context), "index.json")).toString();
        case REGISTRATION_PAGE:
        case REGISTRATION_LEAF:
          return buildRemoteUri(context, getMetadataPath(context)).toString();
        case CONTENT:
          String id = getContentPackageId(context);
          String version = getContentVersion(context);
          return buildRemoteUri(context, joinPath(id, version, id + "." + version + ".nupkg")).toString();
        case VERSIONS:
          return buildRemoteUri(context, joinPath(getContentPackageId(context), "index.json")).toString();
        case MANIFEST:
          id = getContentPackageId(context);
          version = getContentVersion(context);
          return buildRemoteUri(context, joinPath(id, version, id + ".nuspec")).toString();
        default:
          // This error, like any failure while building a URI, is wrapped again below together
          // with the request.
          throw new RuntimeException("Unsupported type: " + context.getAttributes().require(AssetKind.class).name());
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to build remote URL for request: " + context.getRequest(), e);
    }
  }

  @Override
  public Content fetch(final Context context, final Content stale) throws IOException {
    // The stale content is passed on so the proxy facet can use it when it fetches again.
    return context.getRepository()
        .facet(NugetProxyFacet.class)
        .fetch(getUrl(context), context, stale);
  }

  @Override
  protected Content storeServiceIndex(final Content content) throws IOException {
    // The ids are rewritten before caching and storing, so the cache and the stored blob both hold
    // the repository-relative form.
    ServiceIndex serviceIndex = readServiceIndex(content.openInputStream());
    rewriteServiceIds(serviceIndex, getRepository().getUrl());
    servicesCache.cacheServiceIndex(getRepository(), serviceIndex);

    // The original attributes are kept, and only the payload is replaced with the rewritten JSON.
    return storeContent(getRepository(), changePayload(content, objectMapper.writeValueAsString(serviceIndex)),
        "index.json");
  }

  @Override
  protected Content rewriteRegistrationContent(final AssetKind assetKind, final String path, final Content content)
      throws IOException
  {
    // Each metadata kind is parsed into its model, its URLs are rewritten by PackageMetadataFacet,
    // and it is serialized again. getServiceIndex can throw here when the index is unavailable.
    switch (assetKind) {
      case REGISTRATION_INDEX:
        RegistrationIndex registrationIndex = readContent(objectMapper, content.openInputStream(),
            RegistrationIndex.class);
        facet(PackageMetadataFacet.class).rewriteRegistrationIndexUrls(registrationIndex,
            joinPath(getRepository().getUrl(), path), getServiceIndex());

        return changePayload(content, objectMapper.writeValueAsString(registrationIndex));
      case REGISTRATION_PAGE:
        RegistrationPage registrationPage = readContent(objectMapper, content.openInputStream(),
            RegistrationPage.class);
        facet(PackageMetadataFacet.class).rewriteRegistrationPageUrls(registrationPage,
            buildProxyUrl(registrationPage.getParent(), getServiceIndex()), getServiceIndex());

        return changePayload(content, objectMapper.writeValueAsString(registrationPage));
      case REGISTRATION_LEAF:
        RegistrationLeaf pageLeaf = readContent(objectMapper, content.openInputStream(), RegistrationLeaf.class);
        facet(PackageMetadataFacet.class).rewriteRegistrationLeafUrls(pageLeaf, getServiceIndex());

        return changePayload(content, objectMapper.writeValueAsString(pageLeaf));
      default:
        // A non-metadata kind comes back unchanged, with a warning and no error.
        log.warn("Unexpected asset kind: " + assetKind.name() + "; expecting a metadata asset.");
        return content;
    }
  }

  private Content changePayload(final Content fromContent, final String newPayload) {
    // New string payload carrying over the attributes of the original content
    Content content = new Content(new StringPayload(newPayload, fromContent.getContentType()));
    fromContent.getAttributes().entries().forEach(e -> content.getAttributes().set(e.getKey(), e.getValue()));
    return content;
  }

  @Nullable
  @TransactionalTouchBlob
  @Override
  protected Content getServiceIndexContent() throws IOException {
    // Returns null until the service index has been stored as an asset.
    Asset asset = findAsset("index.json");
    if (asset == null) {
      return null;
    }
    // The cached index is used first. The blob is parsed only on a cache miss, and that result is
    // not put into the cache.
    ServiceIndex serviceIndex = servicesCache.getServiceIndex(getRepository());
    if (serviceIndex == null) {
      StorageTx tx = (StorageTx) UnitOfWork.currentTx();
      // getBlob is used instead of requireBlob, so a missing blob returns null instead of failing.
      Blob blob = tx.getBlob(asset.blobRef());

      if (blob == null) {
        return null;
      }

      serviceIndex = objectMapper.readValue(blob.getInputStream(), ServiceIndex.class);
    }

    maybeUpdateServiceIds(serviceIndex);
    // The response is built from the re-serialized index, not from the stored bytes, and keeps the
    // asset's content type.
    return toContent(asset, new StringPayload(objectMapper.writeValueAsString(serviceIndex),
        asset.contentType()));
  }

  private void maybeUpdateServiceIds(final ServiceIndex serviceIndex) {
    // Changes the given index in place. Only resources whose names are keys of
    // REWRITE_PATH_BY_RESOURCE and whose ids do not yet start with the repository URL are changed,
    // and they are grouped by name so each group gets its own rewrite path.
    serviceIndex.getResources().stream()
        .filter(resource -> REWRITE_PATH_BY_RESOURCE.containsKey(resource.getName()))
        .filter(resource -> !resource.getId().startsWith(getRepository().getUrl()))
        .collect(Collectors.groupingBy(ServiceResource::getName))
        .forEach((key, resources) -> rewriteIds(resources, getRepository().getUrl(), REWRITE_PATH_BY_RESOURCE.get(key)));
  }

  private ServiceIndex readServiceIndex(final InputStream inputStream) throws IOException {
    return readContent(objectMapper, inputStream, ServiceIndex.class);
  }

  /**
   * Deletes only the stored asset, and an absent asset is ignored.
   */
  @TransactionalDeleteBlob
  protected void deleteServiceIndex() {
    deleteAsset("index.json");
  }

  @Override
  protected void doDelete() throws Exception {
    // The parent delete runs first, then the cache entry is dropped so that no cached service
    // index outlives the repository.
    super.doDelete();
    invalidateServiceIndex();
  }
}
