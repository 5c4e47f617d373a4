/*
 * Sets up a NuGet group repository: `apply` attaches the storage, group, gallery, v3 index, search
 * and registration facets, plus a view facet whose router `configure` builds. The router gets the
 * v3 routes first, through the private `add*Route` helpers. It then gets the v2 OData routes for
 * the root, metadata, feeds and package entries, and finally the plain `/{id}/{version}` download
 * route. Each route is a chain of handlers that pass the request along in the order added, and
 * most chains end in `notFound`. The handler fields are injected once into this singleton and
 * shared by every route it builds; facets come from providers that are asked for an instance on
 * each `apply` call.
 */
package com.telralix.nexus.repository.nuget.orient.internal

import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionCheckFacetImpl
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers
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
import com.telralix.nexus.repository.nuget.orient.internal.v3.NugetGroupFormatFacet
import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet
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
import org.sonatype.nexus.repository.httpclient.HttpClientFacet
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Matcher
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

import static com.telralix.nexus.repository.nuget.internal.NugetFeedHandler.FEED_COUNT_PATTERN
import static com.telralix.nexus.repository.nuget.internal.NugetFeedHandler.FEED_PATTERN
import static com.telralix.nexus.repository.nuget.internal.NugetFeedHandler.PACKAGE_ENTRY_PATTERN
import static com.telralix.nexus.repository.nuget.internal.NugetFeedHandler.PACKAGE_VERSIONS_PATTERN
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getContentMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getManifestMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getRegistrationIndexMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getRegistrationLeafMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getVersionsMatcher
import static org.sonatype.nexus.repository.http.HttpHandlers.notFound
import static org.sonatype.nexus.repository.http.HttpMethods.GET
import static org.sonatype.nexus.repository.http.HttpMethods.HEAD

/**
 * Registered under `NAME` as a singleton, so a single recipe instance serves every repository
 * created from it.
 */
@AvailabilityVersion(from = "1.0")
@Named(OrientNugetGroupRecipe.NAME)
@Singleton
class OrientNugetGroupRecipe
    extends OrientNugetRecipeSupport
{

  public static final String NAME = 'nuget-group'

  // The `group` qualifier selects the gallery facet bound under that name rather than another
  // `NugetGalleryFacet` binding.
  @Inject
  @Named('group')
  Provider<NugetGalleryFacet> galleryFacet

  @Inject
  Provider<HttpClientFacet> httpClientFacet

  @Inject
  Provider<OrientNugetGroupFacet> groupFacet

  @Inject
  Provider<NugetV3ServiceIndexFacetImpl> serviceIndexFacet

  @Inject
  Provider<NugetV3GroupRegistrationIndexFacet> nugetV3GroupRegistrationIndexFacet

  @Inject
  Provider<NugetV3GroupRegistrationPageFacet> nugetV3GroupRegistrationPageFacet

  @Inject
  Provider<NugetV3GroupRegistrationLeafFacet> nugetV3GroupRegistrationLeafFacet

  @Inject
  Provider<NugetGroupFormatFacet> groupFormatFacet

  @Inject
  Provider<NugetV3GroupSearchFacet> groupSearchFacet

  @Inject
  Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet

  // Unlike the facets, these handlers are injected directly, so a single instance of each sits in
  // the routes of every repository this recipe configures.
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
  NugetGroupVersionHandler.NugetGroupVersionV2Handler v2VersionHandler

  @Inject
  NugetGroupVersionHandler.NugetGroupVersionV3Handler v3VersionHandler

  @Inject
  OrientNugetGroupRecipe(@Named('group') Type type, @Named('nuget') Format format) {
    // Type and format are forced to group and nuget by the qualifiers and handed to the support
    // class unchanged.
    super(type, format)
  }

  @Override
  void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(storageFacet.get())
    repository.attach(attributesFacet.get())
    repository.attach(groupFacet.get())
    repository.attach(httpClientFacet.get())
    repository.attach(galleryFacet.get())
    repository.attach(securityFacet.get())
    // The view facet is given its router here, before it is attached, so the attached facet
    // already routes requests.
    repository.attach(configure(viewFacet.get()))
    repository.attach(groupFormatFacet.get())
    repository.attach(serviceIndexFacet.get())
    repository.attach(groupSearchFacet.get())
    repository.attach(versionCheckFacet.get())
    repository.attach(nugetV3GroupRegistrationIndexFacet.get())
    repository.attach(nugetV3GroupRegistrationPageFacet.get())
    repository.attach(nugetV3GroupRegistrationLeafFacet.get())
  }

  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder()

    // The v3 routes are registered ahead of every v2 route built below.
    addV3GroupRoutes(router)

    // The service root and `/$metadata` skip the timing and exception handlers and end in
    // `staticFeedHandler` with no `notFound` after it.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new LiteralMatcher('/'), new LiteralMatcher('/$metadata')))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(v2VersionHandler)
        .handler(staticFeedHandler)
        .create())

    // without an analytics handler the request is passed straight on
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new TokenMatcher(FEED_COUNT_PATTERN), new TokenMatcher(FEED_PATTERN)))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2VersionHandler)
        .handler(unitOfWorkHandler)
        .handler(lastDownloadedHandler)
        .handler(this.evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
        .handler(feedHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // Starts from the support class's standard handler chain rather than listing timing and
    // security here, then adds the same feed tail as the feed route above.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
        new TokenMatcher(PACKAGE_ENTRY_PATTERN),
        new TokenMatcher(PACKAGE_VERSIONS_PATTERN)))
        .handler(v2VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(this.evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler ?: { it.proceed() } as Handler)
        .handler(feedHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // After the route above, which answers package entries from the group's own feed. On package
    // entry requests, `v2VersionHandler` runs before `groupHandler`, and `notFound` answers only if
    // the chain proceeds past `groupHandler`.
    router.route(new Route.Builder()
        .matcher(new TokenMatcher(PACKAGE_ENTRY_PATTERN))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2VersionHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // Catch-all download path, registered last among the explicit routes; the user agent analytics
    // step falls back to a pass-through closure when that handler is absent.
    router.route(new Route.Builder()
        .matcher(new TokenMatcher('/{id}/{version}'))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(analyticsUserAgentHandler ?: { it.proceed() } as Handler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // Requests that match none of the routes above get this not-found response.
    router.defaultHandlers(notFound())

    facet.configure(router.create())

    return facet
  }

  // Order of registration: service index, search, the three package base address routes, then the
  // registration routes.
  private addV3GroupRoutes(final Router.Builder router) {
    addServiceIndexRoute(router)

    addSearchRoutes(router)

    // Content and manifest requests both go to `v3GroupHandler`, while the versions listing under
    // the same base path goes to `packageVersionsHandler`.
    addPackageRoute(router, getContentMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)

    addPackageRoute(router, getManifestMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)

    addPackageRoute(router, getVersionsMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), packageVersionsHandler)

    addRegistrationsRoutes(router)
  }

  private void addPackageRoute(
      final Router.Builder router,
      final Matcher matcher,
      final Handler handler)
  {
    // Limits the matcher to GET and HEAD and tags the route with the package base address service
    // type. The analytics list is null when `analyticsUserAgentHandler` is missing, so
    // `addServiceTypeRoute` adds no analytics step.
    addServiceTypeRoute router,
        withAllowedMethods(matcher, GET, HEAD),
        PackageBaseAddress.PACKAGE_BASE_ADDRESS,
        analyticsUserAgentHandler ? Collections.singletonList(analyticsUserAgentHandler) : null,
        handler
  }

  // Each `RegistrationsBaseUrl` value yields two routes, one for the registration index and one
  // for the leaf, so for example three values give six routes.
  private void addRegistrationsRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType : RegistrationsBaseUrl.values()) {
      addRegistrationRoute(
          router,
          getRegistrationIndexMatcher(serviceType.path),
          AssetKind.REGISTRATION_INDEX,
          serviceType)
      addRegistrationRoute(
          router,
          getRegistrationLeafMatcher(serviceType.path),
          AssetKind.REGISTRATION_LEAF,
          serviceType)
    }
  }

  private Router.Builder addRegistrationRoute(
      final Router.Builder router,
      final Matcher matcher,
      final AssetKind assetKind,
      final NugetServiceType serviceType)
  {
    // The service type and asset kind handlers are placed before `groupRegistrationHandler`, so
    // the request has passed through both by the time it reaches that handler; only GET and HEAD
    // match.
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
        .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
        .handler(groupRegistrationHandler)
        .matcher(withAllowedMethods(matcher, GET, HEAD))
        .create())
  }

  // One route per `SearchQueryService` value, each matched on that value's path. An empty
  // analytics list is passed, so no analytics handler is added to search routes.
  private Router.Builder addSearchRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType : SearchQueryService.values()) {
      addServiceTypeRoute(router, new TokenMatcher(serviceType.getPath()), serviceType, Collections.emptyList(), groupSearchHandler)
    }
  }

  // Shared builder for service-typed v3 routes: standard handlers, any analytics handlers, the v3
  // version handler, the service type handler, the given handler, then `notFound`.
  private Router.Builder addServiceTypeRoute(
      final Router.Builder router,
      final Matcher matcher,
      final NugetServiceType serviceType,
      final Iterable<Handler> analyticHandlers,
      final Handler handler)
  {
    Route.Builder routeBuilder = addStandardHandlers(new Route.Builder())

    // A null list and an empty list both leave the chain unchanged; otherwise the handlers are
    // added in iteration order.
    if (analyticHandlers != null) {
      analyticHandlers.each { routeBuilder.handler(it) }
    }

    router.route(
        routeBuilder.handler(v3VersionHandler)
            .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
            .handler(handler)
            .handler(HttpHandlers.notFound())
            .matcher(matcher)
            .create()
    )
  }

  // Protected, unlike the other route helpers. It routes GET and HEAD on the service index path
  // through the version, last downloaded and asset kind handlers to `groupIndexServiceHandler`.
  protected Router.Builder addServiceIndexRoute(final Router.Builder router) {
    router.route(
        addStandardHandlers(new Route.Builder())
            .handler(v3VersionHandler)
            .handler(lastDownloadedHandler)
            .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
            .handler(groupIndexServiceHandler)
            .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), GET, HEAD))
            .create()
    )
  }
}
