/*
 * Serves a NuGet v3 proxy repository's metadata on top of Orient storage. It works out the remote
 * URL for each asset kind, fetches through the Orient NuGet proxy facet, and rewrites fetched
 * service index and registration JSON so their links point back at this repository. The upstream
 * service index is kept in a shared cache keyed by repository, and every copy handed out is
 * rebuilt from it with this repository's URL. getServiceIndex tries that cache first and otherwise
 * sends a local GET for /index.json through the ProxyFacet. The registration rewriting calls
 * getServiceIndex for its URL rewrites, so it fails if no service index can be obtained.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetProxyFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServicesCache;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientPackageMetadataFacet;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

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

@Named
@Facet.Exposed
public class OrientNugetV3ProxyFacetImpl
    extends OrientNugetV3FacetSupport
    implements NugetV3ServiceIndexFacet, NugetProxy
{
  /**
   * Parses and writes the service index, registration and signatures JSON models.
   */
  private final ObjectMapper objectMapper;

  /**
   * Holds the upstream service index per repository; invalidateServiceIndex and doDelete drop the
   * entry.
   */
  private final NugetServicesCache servicesCache;

  @Inject
  public OrientNugetV3ProxyFacetImpl(final ObjectMapper objectMapper, final NugetServicesCache servicesCache) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.servicesCache = Objects.requireNonNull(servicesCache);
  }


  @Override
  public ServiceIndex getServiceIndex() {
    // A cache hit is in upstream form, so it is rebuilt against this repository's URL before it is
    // returned.
    ServiceIndex serviceIndex = servicesCache.getServiceIndex(getRepository());

    if (serviceIndex != null) {
      serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
      return serviceIndex;
    }

    try {
      // Builds a local request so the normal proxy path runs; the AssetKind attribute set next
      // makes getUrl take its SERVICE_INDEX branch.
      Context context = new Context(
          getRepository(),
          new Request.Builder().action("GET")
              .path("/index.json")
              .build()
      );
      context.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);

      // A null content or an IOException both fall through to the RuntimeException below, so this
      // method never returns null.
      Content content = facet(ProxyFacet.class).get(context);

      if (content != null) {
        return readServiceIndex(content.openInputStream());
      }
    }
    catch (IOException e) {
      log.error("Unable to retrieve service index for repository: {}", getRepository().getName(), e);
    }
    throw new RuntimeException("Service Index unavailable");
  }

  @Override
  public void invalidateServiceIndex() {
    // Clears only the in-memory cache entry; the stored index.json asset stays until
    // removeServiceIndex deletes it.
    servicesCache.removeServiceIndex(getRepository());
  }


  @Override
  public void removeServiceIndex() {
    // deleteServiceIndex runs under a transactional annotation and needs an open unit of work, so
    // one is begun here and is ended in finally even if the delete throws.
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
      // Each case maps the request onto a path under the remote URL; for example a CONTENT request
      // for package Foo version 1.2.0 joins Foo, 1.2.0 and Foo.1.2.0.nupkg.
      switch (context.getAttributes().require(AssetKind.class)) {
        case SERVICE_INDEX:
          // No path is built for the service index; the empty string is what fetch receives as its
          // URL.
          return "";
        case REGISTRATION_INDEX:
          String packageId = NugetMetadataMatcher.getMetadataPackageId(context);
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetV3ProxyUtil.joinPath(packageId, "index.json"))
              .toString();
        case REGISTRATION_PAGE:
        case REGISTRATION_LEAF:
          // Pages and leaves reuse the request's own metadata path unchanged.
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetMetadataMatcher.getMetadataPath(context)).toString();
        // The braces scope name and version so the VERSIONS case below can declare its own name in
        // the same switch.
        case CONTENT: {
          String name = NugetContentMatcher.getContentPackageId(context);
          String version = NugetContentMatcher.getContentVersion(context);
          String filename = name + "." + version + ".nupkg";
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetV3ProxyUtil.joinPath(name, version, filename))
              .toString();
        }
        case VERSIONS:
          String name = NugetContentMatcher.getContentPackageId(context);
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetV3ProxyUtil.joinPath(name, "index.json")).toString();
        case REPOSITORY_SIGNATURES:
          return NugetV3ProxyUtil.buildRemoteUri(context).toString();
        case REPOSITORY_SIGNATURES_CERTIFICATES:
          // Can yield null when the context holds no signatures index or no certificate matches
          // the fingerprint.
          return getCertificateUrl(context);
        case MANIFEST:
          String manifestName = NugetContentMatcher.getContentPackageId(context);
          String manifestVersion = NugetContentMatcher.getContentVersion(context);
          // The manifest file name uses only the package id, so Foo 1.2.0 becomes Foo, 1.2.0 and
          // Foo.nuspec joined.
          String manifestFilename = manifestName + ".nuspec";
          return NugetV3ProxyUtil
              .buildRemoteUri(context, NugetV3ProxyUtil.joinPath(manifestName, manifestVersion, manifestFilename))
              .toString();
        default:
          throw new RuntimeException("Unsupported type: " + context.getAttributes().require(AssetKind.class).name());
      }
    }
    catch (Exception e) {
      // Every failure, including the unsupported-kind exception and a missing AssetKind attribute,
      // is rewrapped with the request attached.
      throw new RuntimeException("Unable to build remote URL for request: " + context.getRequest(), e);
    }
  }

  /**
   * Needs a signatures index already placed in the context attributes; it picks the certificate
   * whose fingerprint matches the one in the request path and returns its content URL, or null if
   * the index or a match is absent.
   */
  private String getCertificateUrl(final Context context) {
    RepositorySignaturesIndex repositorySignaturesIndex = context.getAttributes().get(RepositorySignaturesIndex.class);
    if (repositorySignaturesIndex != null) {
      OrientNugetV3ProxyRepositorySignaturesFacet facet = context.getRepository()
          .facet(OrientNugetV3ProxyRepositorySignaturesFacet.class);
      String certificateFingerprint = NugetMetadataMatcher.getCertificateFingerprint(context);
      return facet.getRepositorySignaturesCertificate(repositorySignaturesIndex, certificateFingerprint)
          .map(Certificate::getContentUrl)
          .orElse(null);
    }
    return null;
  }

  @Override
  public Content fetch(final Context context, final Content content) throws IOException {
    // The remote URL is derived first, so a failure in getUrl surfaces before any fetch starts.
    return context.getRepository().facet(OrientNugetProxyFacet.class).fetch(getUrl(context), context, content);
  }

  @Override
  protected Content storeServiceIndex(final Content content) throws IOException {
    // The upstream form is cached before the copy stored under index.json is rebuilt with this
    // repository's URL, so later rebuilds from the cache start from upstream URLs.
    ServiceIndex serviceIndex = readServiceIndex(content.openInputStream());
    servicesCache.cacheServiceIndex(getRepository(), serviceIndex);
    serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
    String jsonIndex = objectMapper.writeValueAsString(serviceIndex);
    Content newContent = changePayload(content, jsonIndex);
    return OrientNugetAssetUtils.storeContent(getRepository(), newContent, "index.json");
  }

  @Override
  protected Content rewriteRegistrationContent(
      final AssetKind assetKind,
      final String name,
      final Content content) throws IOException
  {
    // Each branch parses the JSON into its model, lets the package metadata facet rewrite URLs in
    // place, then serializes it again with the original attributes kept.
    switch (assetKind) {
      case REGISTRATION_INDEX:
        RegistrationIndex registrationIndex = OrientNugetAssetUtils.readContent(
            objectMapper,
            content.openInputStream(),
            RegistrationIndex.class
        );
        OrientPackageMetadataFacet facet = facet(OrientPackageMetadataFacet.class);
        facet.rewriteRegistrationIndexUrls(
            registrationIndex,
            NugetV3ProxyUtil.joinPath(getRepository().getUrl(), name),
            getServiceIndex()
        );
        return changePayload(content, objectMapper.writeValueAsString(registrationIndex));
      case REGISTRATION_PAGE:
        RegistrationPage registrationPage = OrientNugetAssetUtils.readContent(
            objectMapper,
            content.openInputStream(),
            RegistrationPage.class
        );
        OrientPackageMetadataFacet metadataFacet = facet(OrientPackageMetadataFacet.class);
        metadataFacet.rewriteRegistrationPageUrls(
            registrationPage,
            NugetV3ProxyUtil.buildProxyUrl(registrationPage.getParent(), getServiceIndex()),
            getServiceIndex()
        );
        return changePayload(content, objectMapper.writeValueAsString(registrationPage));
      case REGISTRATION_LEAF:
        RegistrationLeaf pageLeaf = OrientNugetAssetUtils.readContent(
            objectMapper,
            content.openInputStream(),
            RegistrationLeaf.class
        );
        OrientPackageMetadataFacet leafFacet = facet(OrientPackageMetadataFacet.class);
        leafFacet.rewriteRegistrationLeafUrls(pageLeaf, getServiceIndex());
        return changePayload(content, objectMapper.writeValueAsString(pageLeaf));
      default:
        throw new RuntimeException("Unexpected asset kind: " + assetKind.name());
    }
  }

  /**
   * Keeps the old content type and copies every attribute across, so attributes set on the fetched
   * content survive the rewrite.
   */
  private Content changePayload(Content fromContent, String newPayload) {
    Content content = new Content(new StringPayload(newPayload, fromContent.getContentType()));
    fromContent.getAttributes().entries().forEach(e -> content.getAttributes().set(e.getKey(), e.getValue()));
    return content;
  }

  @Nullable
  @TransactionalTouchBlob
  @Override
  protected Content getServiceIndexContent() throws IOException {
    // Returns null when no index.json asset is stored or its blob is gone.
    Asset asset = findAsset("index.json");
    if (asset == null) {
      return null;
    }

    ServiceIndex serviceIndex = servicesCache.getServiceIndex(getRepository());

    if (serviceIndex == null) {
      // On a cache miss the stored blob is parsed and cached, using the transaction the
      // TransactionalTouchBlob annotation opened.
      StorageTx tx = UnitOfWork.currentTx();
      Blob blob = tx.getBlob(asset.blobRef());
      if (blob == null) {
        return null;
      }
      serviceIndex = objectMapper.readValue(blob.getInputStream(), ServiceIndex.class);
      servicesCache.cacheServiceIndex(getRepository(), serviceIndex);
    }

    // Rebuilt on every call, so the served JSON always reflects the repository's current URL.
    serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
    String jsonIndex = objectMapper.writeValueAsString(serviceIndex);
    return OrientNugetAssetUtils.toContent(asset, new StringPayload(jsonIndex, asset.contentType()));
  }

  private ServiceIndex readServiceIndex(InputStream serviceIndexPayload) throws IOException {
    return OrientNugetAssetUtils.readContent(objectMapper, serviceIndexPayload, ServiceIndex.class);
  }

  @TransactionalDeleteBlob
  protected void deleteServiceIndex() {
    deleteAsset("index.json");
  }

  @Override
  protected void doDelete() throws Exception {
    // Clears the cached index only after the base class delete has run.
    super.doDelete();
    invalidateServiceIndex();
  }

}
