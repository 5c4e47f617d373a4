/*
 * Proxies a NuGet v3 feed. It builds the upstream URL for each asset kind from request-context
 * attributes, fetches through the NuGet proxy facet, and rewrites JSON payloads so their links
 * point at this repository. The service index is stored in trimmed form at /index.json and kept
 * unrewritten in a per-repository cache. Every read rewrites it with buildNxrmServiceIndex, and
 * invalidating the cache makes the next read reload it from the stored asset or from upstream.
 * Registration index, page and leaf documents are parsed, have their URLs rewritten by
 * PackageMetadataFacet using the service index, and are serialized again.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.internal.NugetProxyFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v3.packagemetadata.PackageMetadataFacet;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServicesCache;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignatures;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;
import com.telralix.nexus.repository.nuget.v3.models.UpstreamServiceIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.IllegalOperationException;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

@Named
@Facet.Exposed
public class NugetV3ProxyFacetImpl
    extends ContentNugetV3ProxyFacet
    implements NugetV3ServiceIndexFacet, NugetProxy
{
  /**
   * Reads and writes every JSON model handled here: service index, registration documents and the
   * upstream index.
   */
  private final ObjectMapper objectMapper;

  /**
   * Holds the unrewritten service index for each repository; getServiceIndex and
   * getServiceIndexContent check it before touching storage or upstream.
   */
  private final NugetServicesCache servicesCache;

  @Inject
  public NugetV3ProxyFacetImpl(
      final ObjectMapper objectMapper,
      final NugetServicesCache servicesCache)
  {
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.servicesCache = Objects.requireNonNull(servicesCache);
  }

  @Override
  public ServiceIndex getServiceIndex() throws IOException {
    // On a cache hit, a rewritten copy is returned. On a miss, the result parsed from the proxy
    // response below is returned without a further buildNxrmServiceIndex call in this method.
    ServiceIndex serviceIndex = servicesCache.getServiceIndex(getRepository());
    if (serviceIndex != null) {
      serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
      return serviceIndex;
    }

    // A synthetic GET /index.json context sends the lookup through the normal proxy path, so
    // getUrl resolves the upstream index URL.
    Context serviceIndexRequestContext =
        new Context(getRepository(), new Request.Builder().action("GET").path("/index.json").build());
    // getUrl reads this attribute with require, so leaving it out would make URL building throw.
    serviceIndexRequestContext.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);

    Content serviceIndexContent = facet(ProxyFacet.class).get(serviceIndexRequestContext);
    // A null from the proxy facet means no content could be obtained, and it is reported as a
    // checked IOException.
    if (serviceIndexContent == null) {
      throw new IOException("Service Index unavailable");
    }

    try (InputStream in = serviceIndexContent.openInputStream()) {
      return objectMapper.readValue(in, ServiceIndex.class);
    }
  }

  @Override
  public void invalidateServiceIndex() {
    // Drops only the cached object; the stored /index.json asset stays, so getServiceIndexContent
    // can refill the cache from its blob.
    servicesCache.removeServiceIndex(getRepository());
  }

  @Override
  public void removeServiceIndex() {
    // Deletes the stored asset but leaves any cache entry in place; callers that need both must
    // also call invalidateServiceIndex.
    deleteAsset("index.json");
  }

  @Override
  public String getUrl(final Context context) {
    try {
      // Every exception from URL building, including the unsupported-kind one below, is wrapped in
      // a RuntimeException that names the request.
      switch (context.getAttributes().require(AssetKind.class)) {
        case SERVICE_INDEX:
          return getRepository().facet(ProxyFacet.class).getRemoteUrl().toString();
        case REGISTRATION_INDEX:
          // Example: package id foo gives path foo/index.json, which buildRemoteUri resolves
          // against the remote location derived from the context.
          String packageId = NugetMetadataMatcher.getMetadataPackageId(context);
          String indexJson = NugetV3ProxyUtil.joinPath(packageId, "index.json");
          return NugetV3ProxyUtil.buildRemoteUri(context, indexJson).toString();
        case REGISTRATION_PAGE:
        case REGISTRATION_LEAF:
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetMetadataMatcher.getMetadataPath(context)).toString();
        case CONTENT: {
          String currentPackageId = NugetContentMatcher.getContentPackageId(context);
          String currentVersion = NugetContentMatcher.getContentVersion(context);
          // Example: id Foo and version 1.0.0 give Foo/1.0.0/Foo.1.0.0.nupkg.
          String packagePath = NugetV3ProxyUtil.joinPath(currentPackageId, currentVersion,
              currentPackageId + "." + currentVersion + ".nupkg");
          return NugetV3ProxyUtil.buildRemoteUri(context, packagePath).toString();
        }
        case VERSIONS:
          // Reuses packageId and indexJson declared in the REGISTRATION_INDEX case, since all
          // cases share one switch scope; both are assigned again before use.
          packageId = NugetContentMatcher.getContentPackageId(context);
          indexJson = NugetV3ProxyUtil.joinPath(packageId, "index.json");
          return NugetV3ProxyUtil.buildRemoteUri(context, indexJson).toString();
        case REPOSITORY_SIGNATURES:
          // Uses the remote URI built from the context alone, with no extra path joined on.
          return NugetV3ProxyUtil.buildRemoteUri(context).toString();
        case REPOSITORY_SIGNATURES_CERTIFICATES:
          // May return null when no signatures index is in the context or no certificate matches.
          return getCertificateUrl(context);
        case MANIFEST: {
          String currentPackageId = NugetContentMatcher.getContentPackageId(context);
          String currentVersion = NugetContentMatcher.getContentVersion(context);
          // Example: id Foo and version 1.0.0 give Foo/1.0.0/Foo.nuspec.
          String packagePath =
              NugetV3ProxyUtil.joinPath(currentPackageId, currentVersion, currentPackageId + ".nuspec");
          return NugetV3ProxyUtil.buildRemoteUri(context, packagePath).toString();
        }
        default:
          throw new RuntimeException("Unsupported type: " + context.getAttributes().require(AssetKind.class).name());
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to build remote URL for request: " + context.getRequest(), e);
    }
  }

  /**
   * Looks up the fingerprint from the request among the signing certificates of the
   * RepositorySignaturesIndex placed in the context attributes. The certificate's content URL is
   * the remote URL; null is returned when the index is absent or nothing matches.
   */
  private String getCertificateUrl(final Context context) {
    RepositorySignaturesIndex repositorySignaturesIndex =
        context.getAttributes().get(RepositorySignaturesIndex.class);

    if (repositorySignaturesIndex != null) {
      NugetV3ProxyRepositorySignatures facet =
          context.getRepository().facet(NugetV3ProxyRepositorySignatures.class);
      String certificateFingerprint = NugetMetadataMatcher.getCertificateFingerprint(context);

      return facet.getRepositorySignaturesCertificate(repositorySignaturesIndex, certificateFingerprint)
          .map(Certificate::getContentUrl)
          .orElse(null);
    }
    return null;
  }

  @Override
  public Content fetch(final Context context, final Content stale) throws IOException {
    // The URL is built first, so an unsupported kind fails before any fetch is attempted.
    return facet(NugetProxyFacet.class).fetch(getUrl(context), context, stale);
  }

  @Override
  protected Content storeServiceIndex(final Content content) throws IOException {
    // Only the version and each resource's comment, id and type are copied into a fresh index; any
    // other upstream fields are dropped from what gets stored.
    ServiceIndex serviceIndex = new ServiceIndex();

    try (InputStream is = content.openInputStream()) {
      UpstreamServiceIndex upstreamServiceIndex = objectMapper.readValue(is, UpstreamServiceIndex.class);
      serviceIndex.setVersion(upstreamServiceIndex.getVersion());

      List<ServiceResource> resources = serviceIndex.getResources();
      upstreamServiceIndex.getResources().forEach((resource) -> {
        ServiceResource serviceResource = new ServiceResource();
        serviceResource.setComment(resource.getComment());
        serviceResource.setId(resource.getId());
        serviceResource.setType(resource.getType());
        resources.add(serviceResource);
      });
    }

    // The stored asset holds the trimmed index before rewriting, so later rewrites can start from
    // upstream links.
    Content originalContent = changePayload(content, objectMapper.writeValueAsString(serviceIndex));
    NugetAssetUtils.storeContent(getRepository(), originalContent, "/index.json");

    // save the original index first
    servicesCache.cacheServiceIndex(getRepository(), serviceIndex);

    // then rewrite it for the response
    serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
    // The response carries the rewritten index but keeps the upstream content's attributes and
    // content type through changePayload.
    return changePayload(content, objectMapper.writeValueAsString(serviceIndex));
  }

  @Override
  protected Content rewriteRegistrationContent(
      final AssetKind assetKind,
      final String name,
      final Content content) throws IOException
  {
    // Each branch may call getServiceIndex, which can trigger an upstream service-index fetch on a
    // cache miss.
    switch (assetKind) {
      case REGISTRATION_INDEX:
        RegistrationIndex registrationIndex = NugetAssetUtils.readContent(objectMapper, content.openInputStream(),
            RegistrationIndex.class);
        // The index's own base URL is this repository's URL joined with the asset name.
        facet(PackageMetadataFacet.class).rewriteRegistrationIndexUrls(registrationIndex,
            NugetV3ProxyUtil.joinPath(getRepository().getUrl(), name), getServiceIndex());
        return changePayload(content, objectMapper.writeValueAsString(registrationIndex));
      case REGISTRATION_PAGE:
        RegistrationPage registrationPage = NugetAssetUtils.readContent(objectMapper, content.openInputStream(),
            RegistrationPage.class);
        // The page's base URL is taken from its parent link, mapped to a proxy URL with the
        // service index.
        facet(PackageMetadataFacet.class).rewriteRegistrationPageUrls(
            registrationPage,
            NugetV3ProxyUtil.buildProxyUrl(registrationPage.getParent(), getServiceIndex()),
            getServiceIndex());
        return changePayload(content, objectMapper.writeValueAsString(registrationPage));
      case REGISTRATION_LEAF:
        RegistrationLeaf pageLeaf = NugetAssetUtils.readContent(objectMapper, content.openInputStream(),
            RegistrationLeaf.class);
        facet(PackageMetadataFacet.class).rewriteRegistrationLeafUrls(pageLeaf, getServiceIndex());
        return changePayload(content, objectMapper.writeValueAsString(pageLeaf));
      default:
        // Only the three registration kinds can be rewritten; any other kind is rejected.
        throw new IllegalOperationException("Unexpected asset kind: " + assetKind.name());
    }
  }

  /**
   * Wraps the new JSON in a StringPayload with the old content type, then copies each attribute
   * entry from the old content so caching metadata carries over.
   */
  private Content changePayload(final Content fromContent, final String newPayload) {
    Content content = new Content(new StringPayload(newPayload, fromContent.getContentType()));
    fromContent.getAttributes().entries().forEach(e -> content.getAttributes().set(e.getKey(), e.getValue()));
    return content;
  }

  @Override
  @Nullable
  protected Content getServiceIndexContent() throws IOException {
    // Returns null when nothing is stored at /index.json, or when the cache is empty and the
    // stored asset has no blob to parse.
    Optional<FluentAsset> assetOpt = findAsset("/index.json");
    if (!assetOpt.isPresent()) {
      return null;
    }

    FluentAsset asset = assetOpt.get();
    Content originalContent = asset.download();
    ServiceIndex serviceIndex = servicesCache.getServiceIndex(getRepository());

    if (serviceIndex == null) {
      Optional<AssetBlob> blob = asset.blob();
      if (!blob.isPresent()) {
        return null;
      }

      // On a cache miss the stored, unrewritten index is parsed and put back into the cache.
      try (InputStream is = originalContent.openInputStream()) {
        serviceIndex = objectMapper.readValue(is, ServiceIndex.class);
        servicesCache.cacheServiceIndex(getRepository(), serviceIndex);
      }
    }

    // Rewritten on every call, so the stored and cached forms stay unrewritten.
    serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
    return changePayload(originalContent, objectMapper.writeValueAsString(serviceIndex));
  }

  @Override
  protected void doDelete() throws Exception {
    // Base cleanup runs first, then the cached index is dropped so it does not outlive the facet.
    super.doDelete();

    invalidateServiceIndex();
  }
}
