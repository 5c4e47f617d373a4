/*
 * Builds NuGet proxy repositories. apply attaches a fixed set of facets to a repository and
 * installs a view facet whose router is assembled by configure. configure registers the V3 routes
 * (service index, search, registrations, flat content and repository signatures), then the V2
 * OData routes, then a generic GET "/{id}/{version}" package route, with a not-found default for
 * anything unmatched. Facets arrive as injected providers and are resolved only inside apply.
 * Handlers are injected once as single instances and placed into every router this recipe builds.
 * Every dependency comes through a setter that rejects null, so all of them must be injected
 * before apply runs.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2EvaluateVersionHandler;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2RemoteGalleryFacet;
import com.telralix.nexus.repository.nuget.internal.NugetProxyHandler;
import com.telralix.nexus.repository.nuget.internal.NugetV2StaticFeedHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetProxySearchHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServicesHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesCertificatesHandler;

import jakarta.inject.Provider;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.cache.NegativeCacheHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers.assetKindHandler;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.manifestMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.packageMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher.versionsMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.indexMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.leafMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.pageMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.repositorySignaturesCertificatesMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.repositorySignaturesMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.serviceIndexMatcher;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.CONTENT;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.MANIFEST;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.PACKAGE;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_INDEX;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_LEAF;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_PAGE;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REPOSITORY_SIGNATURES;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REPOSITORY_SIGNATURES_CERTIFICATES;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.SERVICE_INDEX;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.VERSIONS;
import static org.sonatype.nexus.repository.http.HttpMethods.GET;
import static org.sonatype.nexus.repository.http.HttpMethods.HEAD;
import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.or;

/**
 * Provides nuget-proxy recipe.
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(NugetProxyRecipe.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetProxyRecipe
    extends NugetRecipeSupport
{
  /**
   * Qualifier under which this recipe bean is registered; the class annotation uses it too.
   */
  public static final String NAME = "nuget-proxy";

  /**
   * Facet providers are asked for an instance only inside apply, once per call, so each repository
   * gets what the provider hands out at that moment rather than an object fixed when the recipe
   * was built.
   */
  private Provider<NugetProxyDispatcherFacet> proxyFacet;

  private Provider<NugetV3ProxyFacet> v3ProxyFacet;

  private Provider<NugetV2RemoteGalleryFacet> v2RemoteGalleryFacet;

  private Provider<NugetV2ProxyFacet> v2ProxyFacet;

  private Provider<NugetV3ProxyServiceIndexFacet> serviceIndexFacet;

  private Provider<HttpClientFacet> httpClientFacet;

  private Provider<NegativeCacheFacet> negativeCacheFacet;

  private Provider<PurgeUnusedFacet> purgeUnusedFacet;

  private Provider<NugetV3FormatFacet> formatFacet;

  private Provider<NugetV3ProxyRepositorySignaturesFacetImpl> repositorySignaturesFacet;

  private Provider<NugetV3ProxyPackageContentFacet> packageContentFacet;

  /**
   * Handler fields hold single instances set at injection. Because the recipe is a singleton, the
   * same handler objects sit in the routes of every repository it configures, so any state they
   * keep is shared across those repositories.
   */
  private NegativeCacheHandler negativeCacheHandler;

  private NugetProxyHandler proxyHandler;

  private NugetV3ProxyRepositorySignaturesCertificatesHandler repositorySignaturesCertificatesHandler;

  private NugetProxySearchHandler v3ProxySearchHandler;

  private NugetServicesHandler nugetServicesHandler;

  private NugetV2FeedHandler v2FeedHandler;

  private NugetV2StaticFeedHandler staticFeedHandler;

  private NugetV2EvaluateVersionHandler evaluateVersionHandler;

  @Autowired
  public NugetProxyRecipe(final @Qualifier("proxy") Type type, final @Qualifier("nuget") Format format) {
    super(type, format);
  }

  /**
   * Attaches seventeen facets to the repository, one get() per attach call, from either this
   * class's providers or the inherited fields.
   */
  @Override
  public void apply(final @Nonnull Repository repository) throws Exception {
    repository.attach(contentFacet.get());
    repository.attach(componentMaintenance.get());
    repository.attach(searchFacet.get());
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(proxyFacet.get());
    repository.attach(purgeUnusedFacet.get());
    repository.attach(securityFacet.get());
    // configure builds the whole router on the view facet and returns that same facet, so routing
    // is in place by the time the facet is attached.
    repository.attach(configure(viewFacet.get()));
    repository.attach(formatFacet.get());
    repository.attach(repositorySignaturesFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(packageContentFacet.get());
    repository.attach(serviceIndexFacet.get());
    repository.attach(v3ProxyFacet.get());
    repository.attach(v2ProxyFacet.get());
    repository.attach(v2RemoteGalleryFacet.get());
  }

  /**
   * Installs a router built from a new Router.Builder on each call, so every repository gets its
   * own router while sharing the injected handler instances; returns the facet it was given.
   */
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder();

    // The specific V3 and V2 routes are registered ahead of the generic package route below, whose
    // two tokens would also fit other two-segment paths.
    addV3ProxyRoutes(router);
    addV2ProxyRoutes(router);

    // Generic package download. A GET of "/Newtonsoft.Json/13.0.1" binds id "Newtonsoft.Json" and
    // version "13.0.1", and only GET passes the method filter. Handlers run in the order added:
    // the negative cache, conditional-request and content-header handlers run before the request
    // is tagged PACKAGE, and proxyHandler runs last.
    router.route(new Route.Builder()
        .matcher(withAllowedMethods(new TokenMatcher("/{id}/{version}"), GET))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(exceptionHandler)
        .handler(negativeCacheHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(PACKAGE))
        .handler(proxyHandler)
        .create());

    // Requests that no route matches get a not-found response.
    router.defaultHandlers(HttpHandlers.notFound());

    facet.configure(router.create());

    return facet;
  }

  private void addV3ProxyRoutes(final Router.Builder router) {
    addServiceIndexRoute(router);
    addSearchRoute(router);
    addRegistrationsRoutes(router);
    addContentRoutes(router);
    addRepositorySignaturesRoute(router);
  }

  private void addV2ProxyRoutes(final Router.Builder router) {
    // The feed root "/" and "/$metadata" skip the standard handler chain: only security and
    // routing run before the static feed handler answers.
    router.route(new Route.Builder()
        .matcher(or(new LiteralMatcher("/"), new LiteralMatcher("/$metadata")))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(staticFeedHandler)
        .create());

    // Single-package lookups by OData key or by "/package-versions/{id}". For example,
    // "/Packages(Id='Foo',Version='1.0.0')" binds id "Foo" and version "1.0.0". When no analytics
    // handler is injected, Context::proceed takes its place, so the chain still reaches
    // v2FeedHandler.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(or(new TokenMatcher("/Packages(Id='{id}',Version='{version}')"),
            new TokenMatcher("/package-versions/{id}")))
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler : Context::proceed)
        .handler(v2FeedHandler)
        .create());

    // Any other V2 OData operation, optionally followed by "()" and "/$count". The operation segment
    // cannot contain "/" or parentheses, e.g. "/Search()" and "/Search()/$count". The
    // evaluate-version handler runs after the standard and exception handlers on this route.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(or(
            new TokenMatcher(NugetV2FeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.FEED_PATTERN)))
        .handler(exceptionHandler)
        .handler(evaluateVersionHandler)
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler : Context::proceed)
        .handler(v2FeedHandler)
        .create());
  }

  /**
   * The service index is tagged SERVICE_INDEX and then passed to proxyHandler after the standard
   * handlers and the last-downloaded handler.
   */
  private void addServiceIndexRoute(final Router.Builder router) {
    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(SERVICE_INDEX))
        .handler(proxyHandler)
        .matcher(serviceIndexMatcher())
        .create());
  }

  /**
   * Search uses no asset kind tag and no proxyHandler. After the standard handlers,
   * nugetServicesHandler runs, and v3ProxySearchHandler handles "/v3/query/{id}".
   */
  private void addSearchRoute(final Router.Builder router) {
    router.route(beginRoute()
        .handler(nugetServicesHandler)
        .handler(v3ProxySearchHandler)
        .matcher(new TokenMatcher("/v3/query/{id}"))
        .create());
  }

  /**
   * The registration index, page and leaf routes share one chain shape and differ only in their
   * asset kind tag and matcher. Each accepts only GET and HEAD. The asset kind is set before
   * nugetServicesHandler and proxyHandler, so it is already in the context when they run.
   */
  private void addRegistrationsRoutes(final Router.Builder router) {
    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(REGISTRATION_INDEX))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(indexMatcher(), GET, HEAD))
        .create());

    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(REGISTRATION_PAGE))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(pageMatcher(), GET, HEAD))
        .create());

    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(REGISTRATION_LEAF))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(leafMatcher(), GET, HEAD))
        .create());
  }

  /**
   * The versions list, manifest and package content routes. Unlike the registration routes, they
   * add no explicit method filter here. The content route also runs handlerContributor ahead of
   * nugetServicesHandler.
   */
  private void addContentRoutes(final Router.Builder router) {
    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(VERSIONS))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(versionsMatcher())
        .create());

    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(MANIFEST))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(manifestMatcher())
        .create());

    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(CONTENT))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(packageMatcher())
        .create());
  }

  /**
   * The repository signatures routes. The certificates route inserts
   * repositorySignaturesCertificatesHandler between nugetServicesHandler and proxyHandler, so it
   * runs before the proxy step for those requests.
   */
  private void addRepositorySignaturesRoute(final Router.Builder router) {
    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(REPOSITORY_SIGNATURES))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(repositorySignaturesMatcher())
        .create());

    router.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(assetKindHandler(REPOSITORY_SIGNATURES_CERTIFICATES))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(repositorySignaturesCertificatesHandler)
        .handler(proxyHandler)
        .matcher(repositorySignaturesCertificatesMatcher())
        .create());
  }

  /**
   * Starts every V3 route with the inherited standard handler prefix, so route-specific handlers
   * always run after it.
   */
  private Route.Builder beginRoute() {
    return addStandardHandlers(new Route.Builder());
  }

  /*
   * Setters below
   * */

  @Autowired
  public void setProxyFacet(final Provider<NugetProxyDispatcherFacet> proxyFacet) {
    // Each setter rejects null with a NullPointerException at injection time, so a missing
    // dependency fails when the bean is wired rather than later inside apply or during a request.
    this.proxyFacet = checkNotNull(proxyFacet);
  }

  @Autowired
  public void setV3ProxyFacet(final Provider<NugetV3ProxyFacet> v3ProxyFacet) {
    this.v3ProxyFacet = checkNotNull(v3ProxyFacet);
  }

  @Autowired
  public void setV2RemoteGalleryFacet(final Provider<NugetV2RemoteGalleryFacet> v2RemoteGalleryFacet) {
    this.v2RemoteGalleryFacet = checkNotNull(v2RemoteGalleryFacet);
  }

  @Autowired
  public void setV2ProxyFacet(final Provider<NugetV2ProxyFacet> v2ProxyFacet) {
    this.v2ProxyFacet = checkNotNull(v2ProxyFacet);
  }

  @Autowired
  public void setServiceIndexFacet(final Provider<NugetV3ProxyServiceIndexFacet> serviceIndexFacet) {
    this.serviceIndexFacet = checkNotNull(serviceIndexFacet);
  }

  @Autowired
  public void setHttpClientFacet(final Provider<HttpClientFacet> httpClientFacet) {
    this.httpClientFacet = checkNotNull(httpClientFacet);
  }

  @Autowired
  public void setNegativeCacheFacet(final Provider<NegativeCacheFacet> negativeCacheFacet) {
    this.negativeCacheFacet = checkNotNull(negativeCacheFacet);
  }

  @Autowired
  public void setPurgeUnusedFacet(final Provider<PurgeUnusedFacet> purgeUnusedFacet) {
    this.purgeUnusedFacet = checkNotNull(purgeUnusedFacet);
  }

  @Autowired
  public void setFormatFacet(final Provider<NugetV3FormatFacet> formatFacet) {
    this.formatFacet = checkNotNull(formatFacet);
  }

  @Autowired
  public void setRepositorySignaturesFacet(final Provider<NugetV3ProxyRepositorySignaturesFacetImpl> repositorySignaturesFacet) {
    this.repositorySignaturesFacet = checkNotNull(repositorySignaturesFacet);
  }

  @Autowired
  public void setPackageContentFacet(final Provider<NugetV3ProxyPackageContentFacet> packageContentFacet) {
    this.packageContentFacet = checkNotNull(packageContentFacet);
  }

  @Autowired
  public void setNegativeCacheHandler(final NegativeCacheHandler negativeCacheHandler) {
    this.negativeCacheHandler = checkNotNull(negativeCacheHandler);
  }

  @Autowired
  public void setProxyHandler(final NugetProxyHandler proxyHandler) {
    this.proxyHandler = checkNotNull(proxyHandler);
  }

  @Autowired
  public void setRepositorySignaturesCertificatesHandler(final NugetV3ProxyRepositorySignaturesCertificatesHandler repositorySignaturesCertificatesHandler) {
    this.repositorySignaturesCertificatesHandler = checkNotNull(repositorySignaturesCertificatesHandler);
  }

  @Autowired
  public void setV3ProxySearchHandler(final NugetProxySearchHandler v3ProxySearchHandler) {
    this.v3ProxySearchHandler = checkNotNull(v3ProxySearchHandler);
  }

  @Autowired
  public void setNugetServicesHandler(final NugetServicesHandler nugetServicesHandler) {
    this.nugetServicesHandler = checkNotNull(nugetServicesHandler);
  }

  @Autowired
  public void setV2FeedHandler(final NugetV2FeedHandler v2FeedHandler) {
    this.v2FeedHandler = checkNotNull(v2FeedHandler);
  }

  @Autowired
  public void setStaticFeedHandler(final NugetV2StaticFeedHandler staticFeedHandler) {
    this.staticFeedHandler = checkNotNull(staticFeedHandler);
  }

  @Autowired
  public void setEvaluateVersionHandler(final NugetV2EvaluateVersionHandler evaluateVersionHandler) {
    this.evaluateVersionHandler = checkNotNull(evaluateVersionHandler);
  }
}
