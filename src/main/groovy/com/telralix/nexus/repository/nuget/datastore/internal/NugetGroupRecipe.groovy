/*
 * Sets up a NuGet group repository. apply attaches the content, group, HTTP client, security,
 * view, format, browse, V3 service index, search and registration, remote V2 gallery and
 * version-check facets to a repository. configure fills the view facet's router with routes, each
 * a matcher plus an ordered chain of handlers. Routes are added in a fixed order: V3 service
 * index, search, package and registration routes, then V2 feed routes, then a generic
 * /{id}/{version} route. Requests that match no route get the router's notFound default.
 */
package com.telralix.nexus.repository.nuget.datastore.internal

import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2RemoteGalleryFacet
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionCheckFacetImpl
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers
import com.telralix.nexus.repository.nuget.internal.NugetV2StaticFeedHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupPackageVersionsHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationIndexFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationLeafFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationPageFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupServiceIndexHandler
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher
import com.telralix.nexus.repository.nuget.v3.AssetKind
import com.telralix.nexus.repository.nuget.v3.NugetServiceType
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacetImpl
import com.telralix.nexus.repository.nuget.v3.PackageBaseAddress
import com.telralix.nexus.repository.nuget.v3.RegistrationsBaseUrl
import com.telralix.nexus.repository.nuget.v3.SearchQueryService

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
import org.sonatype.nexus.repository.http.HttpHandlers
import org.sonatype.nexus.repository.http.HttpMethods
import org.sonatype.nexus.repository.httpclient.HttpClientFacet
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Matcher
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

/**
 * Nuget group repository recipe.
 */
@AvailabilityVersion(from = '1.0')
@Named(NugetGroupRecipe.NAME)
@Singleton
class NugetGroupRecipe
    extends NugetRecipeSupport
{

  // Also the @Named key under which this recipe is registered.
  public static final String NAME = 'nuget-group'

  // Facets come through providers, so apply calls get() for each repository it sets up and does
  // not hold instances in fields.
  @Inject
  Provider<NugetGroupFacet> groupFacet

  @Inject
  Provider<NugetV2RemoteGalleryFacet> remoteV2GalleryFacet

  @Inject
  Provider<HttpClientFacet> httpClientFacet

  @Inject
  Provider<NugetV3ServiceIndexFacetImpl> serviceIndexFacet

  @Inject
  Provider<NugetV3GroupRegistrationIndexFacet> nugetV3GroupRegistrationIndexFacet

  @Inject
  Provider<NugetV3GroupRegistrationPageFacet> nugetV3GroupRegistrationPageFacet

  @Inject
  Provider<NugetV3GroupRegistrationLeafFacet> nugetV3GroupRegistrationLeafFacet

  @Inject
  Provider<NugetV3FormatFacet> formatFacet

  @Inject
  Provider<NugetV3GroupSearchFacet> groupSearchFacet

  @Inject
  Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet

  // Handlers are injected as single instances, so every route below that names one shares it,
  // across every repository this singleton recipe configures.
  @Inject
  NugetV3GroupServiceIndexHandler groupIndexServiceHandler

  @Inject
  NugetV3GroupSearchHandler groupSearchHandler

  @Inject
  NugetV3GroupRegistrationHandler groupRegistrationHandler

  @Inject
  NugetGroupHandler groupHandler

  @Inject
  NugetV3GroupHandler v3GroupHandler

  @Inject
  NugetV3GroupPackageVersionsHandler packageVersionsHandler

  @Inject
  NugetV2StaticFeedHandler staticFeedHandler

  @Inject
  NugetV2FeedHandler v2FeedHandler

  @Inject
  NugetGroupVersionHandler.NugetGroupVersionV2Handler v2VersionHandler

  @Inject
  NugetGroupVersionHandler.NugetGroupVersionV3Handler v3VersionHandler

  // The 'group' type and 'nuget' format are chosen by name and passed to NugetRecipeSupport.
  @Inject
  NugetGroupRecipe(@Named('group') final Type type, @Named('nuget') final Format format)
  {
    super(type, format)
  }

  @Override
  void apply(final @Nonnull Repository repository) throws Exception {
    // Each facet provider is asked for an instance here and attached in this order.
    repository.attach(contentFacet.get())
    repository.attach(groupFacet.get())
    repository.attach(httpClientFacet.get())
    repository.attach(securityFacet.get())
    // The view facet gets its full router from configure before it is attached.
    repository.attach(configure(viewFacet.get()))
    repository.attach(formatFacet.get())
    repository.attach(browseFacet.get())
    repository.attach(serviceIndexFacet.get())
    repository.attach(groupSearchFacet.get())
    repository.attach(nugetV3GroupRegistrationIndexFacet.get())
    repository.attach(nugetV3GroupRegistrationPageFacet.get())
    repository.attach(nugetV3GroupRegistrationLeafFacet.get())
    repository.attach(remoteV2GalleryFacet.get())
    repository.attach(versionCheckFacet.get())
  }

  /**
   * Configure {@link ViewFacet}.
   */
  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    // One router is built for each call, so each repository's view facet gets its own routing
    // table.
    Router.Builder router = new Router.Builder()

    // V3 routes go in before V2 routes, and both go in before the generic /{id}/{version} route
    // below.
    addV3GroupRoutes(router)
    addV2FeedGroupRoutes(router)

    // Generic /{id}/{version} route: if groupHandler passes the request on, notFound closes the
    // chain with a 404.
    router.route(new Route.Builder().matcher(new TokenMatcher('/{id}/{version}'))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // Requests that no route matches get a 404.
    router.defaultHandlers(HttpHandlers.notFound())
    facet.configure(router.create())
    return facet
  }

  // Registers the V2 OData feed routes: package entry, service root and metadata, feed and count,
  // and package versions.
  private addV2FeedGroupRoutes(final Router.Builder router) {
    // v2VersionHandler runs before groupHandler on package entry requests, after the timing,
    // security and exception handlers.
    router.route(new Route.Builder().matcher(new TokenMatcher(NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(v2VersionHandler)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // The service root and '/$metadata' return static feed documents. This chain has only
    // security, routing and version handling, with no timing, exception or notFound step.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new LiteralMatcher('/'), new LiteralMatcher('/$metadata')))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(v2VersionHandler)
        .handler(staticFeedHandler)
        .create())

    // The builder is kept in a variable so the optional analytics handler can be added before the
    // chain is finished.
    def feedCountRoute = new Route.Builder()
        .matcher(LogicMatchers.or(new TokenMatcher(NugetV2FeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.FEED_PATTERN)))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
    // If no analytics handler is injected, the Elvis operator puts in a closure, coerced to
    // Handler, that only calls proceed. The chain then goes straight on to v2VersionHandler.
    router.route(feedCountRoute.handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
        .handler(v2VersionHandler)
        .handler(v2FeedHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // Starts from addStandardHandlers instead of listing timing and security handlers, then
    // matches either a single package entry or the package versions pattern.
    def versionsRoute = addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(new TokenMatcher(NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.PACKAGE_VERSIONS_PATTERN)))
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
    // Same optional analytics step as the feed route, then version check, feed handling and a 404
    // fallback.
    router.route(versionsRoute.handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
        .handler(v2VersionHandler)
        .handler(v2FeedHandler)
        .handler(HttpHandlers.notFound())
        .create())
  }

  // Registers V3 routes in this order: service index, search, package base address (content,
  // manifest, versions) and registrations.
  private addV3GroupRoutes(final Router.Builder router) {
    addServiceIndexRoute(router)
    addSearchRoutes(router)
    // Content and manifest requests both go to v3GroupHandler. Versions requests go to
    // packageVersionsHandler. All three use the package base address path.
    addPackageRoute(router, NugetRouteConstants.getContentMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)
    addPackageRoute(router, NugetRouteConstants.getManifestMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)
    addPackageRoute(router, NugetRouteConstants.getVersionsMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path),
        packageVersionsHandler)
    addRegistrationsRoutes(router)
  }

  // Package routes accept only GET and HEAD. Other methods do not match and fall through to later
  // routes or the 404 default.
  private void addPackageRoute(final Router.Builder router,
                               final Matcher matcher,
                               final Handler handler)
  {
    // The service type is set to PACKAGE_BASE_ADDRESS for every package route, whatever the
    // matcher.
    addServiceTypeRoute(router, withAllowedMethods(matcher, HttpMethods.GET, HttpMethods.HEAD),
        PackageBaseAddress.PACKAGE_BASE_ADDRESS, handler)
  }

  // Adds two routes for each RegistrationsBaseUrl value, an index and a leaf. For example, three
  // values give six routes.
  private void addRegistrationsRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType in RegistrationsBaseUrl.values()) {
      addRegistrationRoute(router, NugetRouteConstants.getRegistrationIndexMatcher(serviceType.path),
          AssetKind.REGISTRATION_INDEX, serviceType)
      addRegistrationRoute(router, NugetRouteConstants.getRegistrationLeafMatcher(serviceType.path),
          AssetKind.REGISTRATION_LEAF, serviceType)
    }
  }

  // serviceTypeHandler and assetKindHandler run before groupRegistrationHandler. This lets that
  // handler tell index requests from leaf requests, and one registrations path from another. The
  // chain has no notFound step after it.
  private Router.Builder addRegistrationRoute(final Router.Builder router,
                                              final Matcher matcher,
                                              final AssetKind assetKind,
                                              final NugetServiceType serviceType)
  {
    router.route(
        addStandardHandlers(new Route.Builder())
            .handler(v3VersionHandler)
            .handler(lastDownloadedHandler)
            .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
            .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
            .handler(groupRegistrationHandler)
            .matcher(withAllowedMethods(matcher, HttpMethods.GET, HttpMethods.HEAD))
            .create())
  }

  // Adds one route for each SearchQueryService value, matched on that value's own path. These
  // routes have no HTTP method restriction.
  private Router.Builder addSearchRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType in SearchQueryService.values()) {
      addServiceTypeRoute(router, new TokenMatcher(serviceType.getPath()), serviceType,
          groupSearchHandler)
    }
  }

  // Shared chain for V3 service routes: standard handlers, V3 version check, service type marker,
  // then the given handler, with a 404 if it passes the request on.
  private Router.Builder addServiceTypeRoute(final Router.Builder router,
                                             final Matcher matcher,
                                             final NugetServiceType serviceType,
                                             final Handler handler)
  {
    router.route(
        addStandardHandlers(new Route.Builder())
            .handler(v3VersionHandler)
            .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
            .handler(handler)
            .handler(HttpHandlers.notFound())
            .matcher(matcher)
            .create())
  }

  // The service index route accepts only GET and HEAD and tags the request as SERVICE_INDEX before
  // groupIndexServiceHandler builds the group's index. It is protected so subclasses can replace
  // it.
  protected Router.Builder addServiceIndexRoute(final Router.Builder router) {
    router.route(
        addStandardHandlers(new Route.Builder())
            .handler(v3VersionHandler)
            .handler(lastDownloadedHandler)
            .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
            .handler(groupIndexServiceHandler)
            .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), HttpMethods.GET, HttpMethods.HEAD))
            .create())
  }
}
