/*
 * Serves a NuGet v3 proxy repository: it works out the remote URL for each asset kind, passes
 * fetches to the Orient NuGet proxy facet, and rewrites fetched service index and registration
 * JSON so their links point at this repository. The service index is stored as "index.json" in its
 * upstream form and is rebuilt with this repository's URLs on every read. On configure, a one-time
 * job fetches the service index through the proxy facet and uses its cache last-verified time to
 * schedule a periodic refresh. The periodicJob field is shared by that scheduling and by doStop,
 * which cancels the job.
 */
package com.telralix.nexus.repository.nuget.orient.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.nuget.internal.NugetProxy;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.orient.internal.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.orient.internal.OrientNugetProxyFacet;
import com.telralix.nexus.repository.nuget.orient.internal.v3.packagemetadata.OrientPackageMetadataFacet;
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
import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.proxy.ProxyRepositoryConfiguration;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalDeleteBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.scheduling.PeriodicJobService;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Facet.Exposed
public class OrientNugetV3ProxyFacetImpl
    extends OrientNugetV3FacetSupport
    implements NugetV3ServiceIndexFacet, NugetProxy
{

  /**
   * Parses and writes the service index, registration and signatures JSON handled here.
   */
  private final ObjectMapper objectMapper;

  private final PeriodicJobService periodicJobService;

  /**
   * Empty until scheduleServiceIndexRefresh schedules a job and never reset afterwards, so at most
   * one refresh job is ever scheduled per instance.
   */
  private Optional<PeriodicJobService.PeriodicJob> periodicJob = Optional.empty();

  @Inject
  public OrientNugetV3ProxyFacetImpl(final ObjectMapper objectMapper,
                                     final PeriodicJobService periodicJobService) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.periodicJobService = Objects.requireNonNull(periodicJobService);
  }

  @Override
  protected void doStart() throws Exception {
    // Claims the job service before doConfigure's runOnce or schedule calls use it; doStop
    // releases it.
    periodicJobService.startUsing();
  }

  @Override
  protected void doStop() throws Exception {
    // The job is cancelled before stopUsing so the scheduled refresh does not keep running after
    // this facet releases the service.
    periodicJob.ifPresent(PeriodicJobService.PeriodicJob::cancel);
    periodicJobService.stopUsing();
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    // The initial refresh is handed to the job service rather than run inline in configure.
    periodicJobService.runOnce(
        () -> {
          // A base URL is bound for the call because it runs outside an HTTP request, and the
          // service index rewrite builds URLs from the repository URL.
          Content content = BaseUrlHolder.with(
              "http://localhost",
              "/",
              this::maybeRefreshServiceIndex
          );
          // A failed refresh yields null, and then no periodic refresh is scheduled.
          if (content != null) {
            scheduleServiceIndexRefresh(content);
          }
        },
        60
    );
  }

  /**
   * Returns the time until the next verification plus one second, or empty when the content, its
   * cache info or last-verified time is missing, or when the next verification is not in the
   * future. Example: last verified 10:00, max age 1h, now 10:20 gives 40m plus 1s; at 11:05 the
   * difference is negative, so the result is empty.
   */
  @VisibleForTesting
  static Optional<Duration> computeDelay(@Nullable final Content content, final Duration metadataMaxAge) {
    return Optional.ofNullable(content)
        .map(Content::getAttributes)
        .map(attr -> attr.<CacheInfo>get(CacheInfo.class))
        .map(CacheInfo::getLastVerified)
        .map(lastVerified -> lastVerified.plus(metadataMaxAge.toMillis()))
        .map(BaseDateTime::getMillis)
        .map(nextVerification -> nextVerification - DateTime.now().getMillis())
        .filter(delayMs -> delayMs > 0)
        .map(Duration::ofMillis)
        .map(dly -> dly.plusSeconds(1L));
  }

  /**
   * Fetches the service index through ProxyFacet inside a transaction on this repository's
   * storage, so the proxy's usual cache handling applies. Any exception is logged as a warning and
   * turned into null.
   */
  private Content maybeRefreshServiceIndex() {
    return Transactional.operation.withDb(getRepository().facet(StorageFacet.class).txSupplier()).call(() -> {
      try {
        Context serviceIndexRequestContext = createServiceIndexRequestContext();
        return facet(ProxyFacet.class).get(serviceIndexRequestContext);
      }
      catch (Exception e) {
        log.warn("Failed to refresh service index on {}", getRepository().getName());
        return null;
      }
    });
  }

  private void scheduleServiceIndexRefresh(final Content content) {
    // Only one job is kept per instance, and null content has no cache time to compute a delay
    // from.
    if (periodicJob.isPresent() || content == null) {
      return;
    }

    ProxyRepositoryConfiguration proxyConfiguration = getRepository().facet(ProxyFacet.class).getConfiguration();

    // When computeDelay is empty because the index is already stale or has no cache info, nothing
    // is scheduled.
    computeDelay(content, proxyConfiguration.getMetadataMaxAge()).ifPresent(refreshDelay -> {
      // The interval is the metadata max age plus one second, raised to at least one hour.
      // Example: a 30m max age gives 1h; a 24h max age gives 24h plus 1s.
      Duration refreshInterval = proxyConfiguration.getMetadataMaxAge().plusSeconds(1L);
      if (refreshInterval.compareTo(Duration.ofHours(1)) < 0) {
        refreshInterval = Duration.ofHours(1);
      }
      log.debug("Scheduling service reload in {} with interval {}", refreshDelay, refreshInterval);
      // The job ignores the fetched content; it is run only for the proxy's refresh of the stored
      // index.
      Runnable job = () -> BaseUrlHolder.with(
          "http://localhost", "/", this::maybeRefreshServiceIndex
      );
      periodicJob = Optional.of(periodicJobService.schedule(job, refreshDelay, refreshInterval));
    });
  }

  @Override
  public ServiceIndex getServiceIndex() throws IOException { //NOSONAR
    // The stored index is used first; only when no asset or blob exists is it fetched through the
    // proxy.
    Content serviceIndexContent = Optional.ofNullable(getServiceIndexContent())
        .orElseGet(this::maybeRefreshServiceIndex);

    if (serviceIndexContent == null) {
      throw new IOException("Service Index Unavailable");
    }

    try (InputStream in = serviceIndexContent.openInputStream()) {
      return objectMapper.readValue(in, ServiceIndex.class);
    }
  }

  /**
   * getUrl switches on the AssetKind attribute, so this context, which has no matched route, must
   * carry SERVICE_INDEX explicitly.
   */
  private Context createServiceIndexRequestContext() {
    Context serviceIndexRequestContext = new Context(getRepository(), new Request.Builder()
        .action(HttpMethods.GET)
        .path("/index.json")
        .build());
    serviceIndexRequestContext.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);
    return serviceIndexRequestContext;
  }

  @Override
  public void removeServiceIndex() {
    // deleteServiceIndex runs in the unit of work begun here; ending it in finally releases it
    // even when the delete throws.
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
      // Any exception from a branch, including the default's, is caught below and rethrown with
      // the request attached.
      switch (context.getAttributes().require(AssetKind.class)) {
        case SERVICE_INDEX:
          return getRepository().facet(ProxyFacet.class).getRemoteUrl().toString();
        case REGISTRATION_INDEX:
          // The registration index path is the package id joined with "index.json".
          return NugetV3ProxyUtil.buildRemoteUri(context,
              NugetV3ProxyUtil.joinPath(NugetMetadataMatcher.getMetadataPackageId(context), "index.json")).toString();
        case REGISTRATION_PAGE:
        case REGISTRATION_LEAF:
          return NugetV3ProxyUtil.buildRemoteUri(context, NugetMetadataMatcher.getMetadataPath(context)).toString();
        case CONTENT:
          String id = NugetContentMatcher.getContentPackageId(context);
          String version = NugetContentMatcher.getContentVersion(context);
          // The path is id/version/id.version.nupkg, for example Foo and 1.0 give
          // Foo/1.0/Foo.1.0.nupkg. If no URI can be built, stored metadata is searched for a
          // content URL, and the result may be null.
          Optional<URI> uri = NugetV3ProxyUtil.buildRemoteUriOptional(context,
                  NugetV3ProxyUtil.joinPath(id, version, id + "." + version + ".nupkg"));
          if (uri.isPresent()) {
            return uri.get().toString();
          }
          return facet(NugetV3ProxyPackageContentFacet.class)
              .lookForPackageContentUrlInMetadataFiles(id, version)
              .orElse(null);
        case VERSIONS:
          return NugetV3ProxyUtil.buildRemoteUri(context,
              NugetV3ProxyUtil.joinPath(NugetContentMatcher.getContentPackageId(context), "index.json")).toString();
        case REPOSITORY_SIGNATURES:
          return NugetV3ProxyUtil.buildRemoteUri(context).toString();
        case REPOSITORY_SIGNATURES_CERTIFICATES:
          // Null when the context has no signatures index or no certificate matches the
          // fingerprint.
          return getCertificateUrl(context);
        case MANIFEST:
          id = NugetContentMatcher.getContentPackageId(context);
          version = NugetContentMatcher.getContentVersion(context);
          // The manifest path is id/version/id.nuspec.
          return NugetV3ProxyUtil.buildRemoteUri(
              context,
              NugetV3ProxyUtil.joinPath(id, version, id + ".nuspec")
          ).toString();
        default:
          throw new RuntimeException("Unsupported type: " + context.getAttributes().require(AssetKind.class).name());
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to build remote URL for request: " + context.getRequest(), e);
    }
  }

  /**
   * Needs a RepositorySignaturesIndex attribute already set on the context, then looks up the
   * certificate by the fingerprint from the request and returns its content URL, or null.
   */
  private String getCertificateUrl(final Context context) {
    final RepositorySignaturesIndex repositorySignaturesIndex = context.getAttributes()
        .get(RepositorySignaturesIndex.class);

    if (repositorySignaturesIndex != null) {
      final NugetV3ProxyRepositorySignaturesFacet facet = context.getRepository()
          .facet(NugetV3ProxyRepositorySignaturesFacet.class);

      final String certificateFingerprint = NugetMetadataMatcher.getCertificateFingerprint(context);

      return facet.getRepositorySignaturesCertificate(repositorySignaturesIndex, certificateFingerprint)
          .map(Certificate::getContentUrl)
          .orElse(null);
    }

    return null;
  }

  @Override
  public Content fetch(final Context context, @Nullable final Content stale)
      throws IOException
  {
    // The URL is resolved first; a failure in getUrl surfaces as an unchecked RuntimeException
    // before any fetch.
    return context.getRepository().facet(OrientNugetProxyFacet.class).fetch(getUrl(context), context, stale);
  }

  /**
   * Stores the index in upstream form as "index.json", then returns a copy rewritten with this
   * repository's URLs. Both copies keep the fetched content's attributes through changePayload.
   */
  @Override
  protected Content storeServiceIndex(final Content content) throws IOException {
    ServiceIndex serviceIndex = OrientNugetAssetUtils.readContent(objectMapper, content::openInputStream,
        ServiceIndex.class);
    ServiceIndex upstreamServiceIndex = NugetV3ProxyUtil.toUpstreamServiceIndex(serviceIndex);
    String upstreamServiceIndexJson = objectMapper.writeValueAsString(upstreamServiceIndex);
    Content upstreamContent = changePayload(content, upstreamServiceIndexJson);
    OrientNugetAssetUtils.storeContent(getRepository(), upstreamContent, "index.json");
    ServiceIndex nxrmUpstreamServiceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(upstreamServiceIndex,
            getRepository().getUrl());
    String nxrmUpstreamServiceIndexJson = objectMapper.writeValueAsString(nxrmUpstreamServiceIndex);
    return changePayload(content, nxrmUpstreamServiceIndexJson);
  }

  @Override
  protected Content rewriteRegistrationContent(final AssetKind assetKind,
                                               final String contentPath,
                                               final Content content)
      throws IOException
  {
    // Each kind is parsed, has its URLs rewritten by the package metadata facet, and is written
    // back. getServiceIndex may fetch the index remotely if it is not stored.
    switch (assetKind) {
      case REGISTRATION_INDEX:
        RegistrationIndex registrationIndex = OrientNugetAssetUtils
            .readContent(objectMapper, content::openInputStream, RegistrationIndex.class);
        // The index's own URL base is the repository URL joined with the requested content path.
        facet(OrientPackageMetadataFacet.class).rewriteRegistrationIndexUrls(
                registrationIndex,
                NugetV3ProxyUtil.joinPath(getRepository().getUrl(), contentPath),
                getServiceIndex()
        );
        return changePayload(
                content,
                objectMapper.writeValueAsString(registrationIndex)
        );
      case REGISTRATION_PAGE:
        RegistrationPage registrationPage = OrientNugetAssetUtils
            .readContent(objectMapper, content::openInputStream, RegistrationPage.class);
        facet(OrientPackageMetadataFacet.class).rewriteRegistrationPageUrls(
                registrationPage,
                NugetV3ProxyUtil.buildProxyUrl(registrationPage.getParent(), getServiceIndex()),
                getServiceIndex()
        );
        return changePayload(
                content,
                objectMapper.writeValueAsString(registrationPage)
        );
      case REGISTRATION_LEAF:
        RegistrationLeaf pageLeaf = OrientNugetAssetUtils
            .readContent(objectMapper, content::openInputStream, RegistrationLeaf.class);
        facet(OrientPackageMetadataFacet.class).rewriteRegistrationLeafUrls(pageLeaf, getServiceIndex());
        return changePayload(
                content,
                objectMapper.writeValueAsString(pageLeaf)
        );
      default:
        throw new RuntimeException("Unexpected asset kind: " + assetKind.name());

    }
  }

  /**
   * The new string payload keeps the original content type, and every attribute, such as cache
   * info, is copied from the original content.
   */
  private Content changePayload(final Content fromContent, final String newPayload) {
    Content content = new Content(new StringPayload(newPayload, fromContent.getContentType()));
    fromContent.getAttributes().entries().forEach(e -> content.getAttributes().set(e.getKey(), e.getValue()));
    return content;
  }

  /**
   * Returns null when the asset or its blob is missing. The stored upstream form is rebuilt
   * against the current repository URL on every read, so a changed base URL takes effect without
   * refetching.
   */
  @Override
  @Nullable
  @TransactionalTouchBlob
  protected Content getServiceIndexContent() throws IOException {
    Asset asset = findAsset("index.json");
    if (asset == null) {
      return null;
    }

    StorageTx tx = UnitOfWork.currentTx();
    Blob blob = tx.getBlob(asset.blobRef());

    if (blob == null) {
      return null;
    }

    ServiceIndex serviceIndex = OrientNugetAssetUtils
        .readContent(objectMapper, blob::getInputStream, ServiceIndex.class);
    serviceIndex = NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, getRepository().getUrl());
    return OrientNugetAssetUtils.toContent(
        asset,
        new StringPayload(objectMapper.writeValueAsString(serviceIndex), asset.contentType())
    );
  }

  /**
   * Needs a current unit of work, which removeServiceIndex supplies.
   */
  @TransactionalDeleteBlob
  protected void deleteServiceIndex() {
    deleteAsset("index.json");
  }
}
