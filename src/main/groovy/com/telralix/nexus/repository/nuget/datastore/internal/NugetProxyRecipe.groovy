/*
 * Builds NuGet proxy repositories. apply attaches the storage, proxy, security, view, browse and
 * format facets to a repository, and configure gives the view facet a router for incoming paths.
 * The router is assembled in a fixed order: V3 routes, then V2 routes, then a GET-only
 * /{id}/{version} package route, with a not-found default for anything unmatched. Each route is a
 * handler chain in which shared handlers not declared in this class come first, and a
 * response-producing handler such as proxyHandler, v2FeedHandler, staticFeedHandler or
 * v3ProxySearchHandler sits last or just before notFound.
 */
package com.telralix.nexus.repository.nuget.datastore.internal

import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyFacet
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2RemoteGalleryFacet
import com.telralix.nexus.repository.nuget.internal.NugetProxyHandler
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers
import com.telralix.nexus.repository.nuget.internal.NugetV2StaticFeedHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetProxySearchHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants
import com.telralix.nexus.repository.nuget.internal.v3.NugetServicesHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesCertificatesHandler
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher
import com.telralix.nexus.repository.nuget.v3.AssetKind

import javax.annotation.Nonnull
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton

import org.sonatype.nexus.common.upgrade.AvailabilityVersion
import org.sonatype.nexus.repository.Facet
import org.sonatype.nexus.repository.Format
import org.sonatype.nexus.repository.Repository
import org.sonatype.nexus.repository.Type
import org.sonatype.nexus.repository.cache.NegativeCacheFacet
import org.sonatype.nexus.repository.cache.NegativeCacheHandler
import org.sonatype.nexus.repository.http.HttpHandlers
import org.sonatype.nexus.repository.http.HttpMethods
import org.sonatype.nexus.repository.httpclient.HttpClientFacet
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

/**
 * Singleton recipe named by NAME; the constructor binds it to the proxy Type and the nuget Format,
 * so it only builds NuGet proxy repositories.
 */
@Named(NugetProxyRecipe.NAME)
@Singleton
@AvailabilityVersion(from = "1.0")
public class NugetProxyRecipe
    extends NugetRecipeSupport
{
  // Also the @Named value of the class, so changing it changes the name the recipe is registered
  // under.
  public static final String NAME = "nuget-proxy"

  // Facets are held as Providers, and apply calls get() on each one at attach time rather than
  // keeping a facet instance in the field.
  @Inject
  Provider<NugetProxyDispatcherFacet> proxyFacet

  @Inject
  Provider<NugetV3ProxyFacet> v3ProxyFacet

  @Inject
  Provider<NugetV2RemoteGalleryFacet> v2RemoteGalleryFacet

  @Inject
  Provider<NugetV2ProxyFacet> v2ProxyFacet

  @Inject
  Provider<NugetV3ProxyServiceIndexFacet> serviceIndexFacet

  @Inject
  Provider<HttpClientFacet> httpClientFacet

  @Inject
  Provider<NegativeCacheFacet> negativeCacheFacet

  @Inject
  Provider<PurgeUnusedFacet> purgeUnusedFacet

  @Inject
  Provider<NugetV3FormatFacet> formatFacet

  @Inject
  Provider<NugetV3ProxyRepositorySignaturesFacetImpl> repositorySignaturesFacet

  @Inject
  Provider<NugetV3ProxyPackageContentFacet> packageContentFacet

  // Handlers are injected as plain instances, so every router this recipe builds shares the same
  // handler objects.
  @Inject
  NegativeCacheHandler negativeCacheHandler

  @Inject
  NugetProxyHandler proxyHandler

  @Inject
  NugetV3ProxyRepositorySignaturesCertificatesHandler repositorySignaturesCertificatesHandler

  @Inject
  NugetProxySearchHandler v3ProxySearchHandler

  @Inject
  NugetServicesHandler nugetServicesHandler

  @Inject
  NugetV2FeedHandler v2FeedHandler

  @Inject
  NugetV2StaticFeedHandler staticFeedHandler

  // The named qualifiers select the proxy Type and the nuget Format, which are passed straight to
  // NugetRecipeSupport.
  @Inject
  public NugetProxyRecipe(final @Named(value = "proxy") Type type,
                          final @Named(value = "nuget") Format format) {
    super(type, format)
  }

  @Override
  void apply(final @Nonnull Repository repository) throws Exception {

    repository.attach contentFacet.get()
    // Content, component maintenance and search facets come from the support class and are
    // attached before any proxy-specific facet.
    repository.attach componentMaintenance.get()
    repository.attach searchFacet.get()

    // proxy configuration
    repository.attach httpClientFacet.get()
    // Attached alongside the negativeCacheHandler that the /{id}/{version} route places in its
    // chain.
    repository.attach negativeCacheFacet.get()
    // The dispatcher facet is attached here, separately from the V3 and V2 proxy facets attached
    // at the end of apply.
    repository.attach proxyFacet.get()
    repository.attach purgeUnusedFacet.get()
    repository.attach securityFacet.get()

    // view
    repository.attach configure(viewFacet.get())

    // The V3 format facet is attached right after the view, whose router serves V3 paths.
    repository.attach formatFacet.get()

    // Pairs with the two repository signature routes built in addRepositorySignaturesRoute.
    repository.attach repositorySignaturesFacet.get()

    // Browse functionality
    repository.attach browseFacet.get()

    // Package content view
    repository.attach packageContentFacet.get()

    // service slice
    repository.attach serviceIndexFacet.get()

    // v3 search and associated
    repository.attach v3ProxyFacet.get()

    // v2 search and associated
    repository.attach v2ProxyFacet.get()
    // The two V2 facets are attached last, after all the V3 facets.
    repository.attach v2RemoteGalleryFacet.get()
  }

  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    // One builder collects every route, in the order the add methods are called.
    Router.Builder builder = new Router.Builder()
    // The add methods register routes on this same builder; their return values are ignored here.
    addV3ProxyRoutes(builder)
    addV2ProxyRoutes(builder)
    // Package download route, restricted to GET through withAllowedMethods and registered after
    // all V3 and V2 routes. For GET /foo/1.2.3 the tokens give id foo and version 1.2.3, and the
    // request passes through negative caching, conditional-request and content-header handling
    // before proxyHandler.
    builder.route(
        new Route.Builder()
            .matcher(withAllowedMethods(new TokenMatcher('/{id}/{version}'), HttpMethods.GET))
            .handler(timingHandler)
            .handler(securityHandler)
            .handler(routingHandler)
            .handler(exceptionHandler)
            .handler(negativeCacheHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.PACKAGE))
            .handler(proxyHandler)
            .create()
    )
    // Any request no route matches gets a not-found response.
    builder.defaultHandlers(HttpHandlers.notFound())
    // The built router is set on the passed facet, which is returned so apply can attach it.
    facet.configure(builder.create())
    facet
  }

  // Groovy returns the value of the last call, addRepositorySignaturesRoute, as the method's
  // result; configure ignores it.
  protected Router.Builder addV3ProxyRoutes(final Router.Builder builder) {
    addServiceIndexRoute(builder)
    addSearchRoute(builder)
    addRegistrationsRoutes(builder)
    addContentRoutes(builder)
    addRepositorySignaturesRoute(builder)
  }

  // Adds three V2 routes: static service documents, single package entries and versions, and feed
  // queries.
  private Router.Builder addV2ProxyRoutes(final Router.Builder builder)
  {
    // Both paths are single-quoted, so '$metadata' is matched literally. This chain has only
    // security and routing ahead of staticFeedHandler.
    builder.route(
        new Route.Builder()
            .matcher(LogicMatchers.or(
                new LiteralMatcher('/'),
                new LiteralMatcher('/$metadata')))
            .handler(securityHandler)
            .handler(routingHandler)
            .handler(staticFeedHandler)
            .create())

    // without an analytics handler the request is passed straight on
    builder.route(
        addStandardHandlers(new Route.Builder())
            .matcher(LogicMatchers.or(
                new TokenMatcher(NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN),
                new TokenMatcher(NugetV2FeedHandler.PACKAGE_VERSIONS_PATTERN)))
            .handler(lastDownloadedHandler)
            .handler(evaluateDeprecatedRequestHandler)
            .handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
            .handler(v2FeedHandler)
            .handler(HttpHandlers.notFound())
            .create())

    // Like the previous route, this chain starts from addStandardHandlers, and it adds the
    // exception handler. It also ends in notFound, which answers if v2FeedHandler proceeds instead
    // of responding.
    builder.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
            new TokenMatcher(NugetV2FeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.FEED_PATTERN)))
        .handler(exceptionHandler)
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
        .handler(v2FeedHandler)
        .handler(HttpHandlers.notFound())
        .create())
  }

  // Service index route; its matcher is not wrapped in withAllowedMethods, so the method is not
  // limited here.
  private Router.Builder addServiceIndexRoute(final Router.Builder builder) {
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(proxyHandler)
        .matcher(NugetMetadataMatcher.serviceIndexMatcher())
        .create())
  }

  // Search is answered by v3ProxySearchHandler rather than proxyHandler, and this route has no
  // lastDownloadedHandler; notFound answers if the search handler proceeds.
  private Router.Builder addSearchRoute(final Router.Builder builder) {
    builder.route(beginRoute()
        .handler(nugetServicesHandler)
        .handler(v3ProxySearchHandler)
        .handler(HttpHandlers.notFound())
        .matcher(new TokenMatcher(NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN))
        .create())
  }

  // Registration index, page and leaf routes accept GET and HEAD. Each passes its AssetKind to
  // assetKindHandler ahead of proxyHandler.
  private Router.Builder addRegistrationsRoutes(final Router.Builder builder) {

    // Registration Index
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_INDEX))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.indexMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())

    // Registration Page
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_PAGE))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.pageMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())

    // Registration Leaf
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_LEAF))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.leafMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())
  }

  // Versions, manifest and package content routes. Only the Content chain includes
  // handlerContributor, placed after the asset kind and before the services and proxy handlers.
  private Router.Builder addContentRoutes(final Router.Builder builder) {

    // Versions
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.VERSIONS))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(NugetContentMatcher.versionsMatcher())
        .create())

    // Manifest
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.MANIFEST))
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(NugetContentMatcher.manifestMatcher())
        .create())

    // Content
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.CONTENT))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(NugetContentMatcher.packageMatcher())
        .create())
  }

  // In the certificates route, repositorySignaturesCertificatesHandler runs before proxyHandler,
  // so proxyHandler is reached only if that handler proceeds.
  private Router.Builder addRepositorySignaturesRoute(final Router.Builder builder)
  {
    // Repository Signatures
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REPOSITORY_SIGNATURES))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(proxyHandler)
        .matcher(NugetMetadataMatcher.repositorySignaturesMatcher())
        .create())

    // Repository Signatures Certificates
    builder.route(beginRoute()
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REPOSITORY_SIGNATURES_CERTIFICATES))
        .handler(handlerContributor)
        .handler(nugetServicesHandler)
        .handler(repositorySignaturesCertificatesHandler)
        .handler(proxyHandler)
        .matcher(NugetMetadataMatcher.repositorySignaturesCertificatesMatcher())
        .create())
  }

  // Starts a new Route.Builder with the standard handlers already added, so handlers chained
  // afterwards run after them; callers set the matcher before create().
  private Route.Builder beginRoute() {
    addStandardHandlers(new Route.Builder())
  }
}
