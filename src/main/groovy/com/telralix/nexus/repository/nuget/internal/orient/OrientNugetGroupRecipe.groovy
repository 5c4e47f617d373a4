/*
 * Configures a NuGet group repository. apply attaches storage, attributes, group, HTTP client,
 * gallery, security, view and v3 group facets to the repository, and configure gives the view
 * facet a router that decides which handler chain serves each request path. The router receives
 * the v3 routes first: service index, search, package content, manifest and version lists, and
 * registrations. Then come the v2 routes for package entries, the root and $metadata, feeds,
 * package versions and id/version paths. Injected handler instances are shared by every route that
 * lists them, while each facet comes from its provider at apply time.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionCheckFacetImpl
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers
import com.telralix.nexus.repository.nuget.internal.v3.NugetGroupFormatFacet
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
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet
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
 * Nuget group recipe.
 *
 */
@Named(OrientNugetGroupRecipe.NAME)
@Singleton
class OrientNugetGroupRecipe
    extends OrientNugetRecipeSupport
{
  // Used as this recipe's @Named value, so the recipe is registered under this name.
  public static final String NAME = 'nuget-group'

  // The "group" qualifier selects which OrientNugetGalleryFacet binding is provided; apply
  // attaches it next to the group facet.
  @Inject
  @Named("group")
  Provider<OrientNugetGalleryFacet> galleryFacet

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

  // Handlers injected as single instances, unlike the facet providers above, so every route that
  // uses one shares the same object.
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

  // Placed on every v2 route in configure, while the V3 variant below is placed on every v3 route,
  // so each chain carries the version check that matches its protocol.
  @Inject
  NugetGroupVersionHandler.NugetGroupVersionV2Handler v2VersionHandler

  @Inject
  NugetGroupVersionHandler.NugetGroupVersionV3Handler v3VersionHandler

  // Takes the type qualified 'group' and the format qualified 'nuget' and passes both to the
  // support class.
  @Inject
  OrientNugetGroupRecipe(@Named('group') final Type type, @Named('nuget') final Format format) {
    super(type, format)
  }

  // Attaches the facets in the order listed; the view facet is configured before it is attached,
  // so its router already exists when it joins the repository.
  @Override
  void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(storageFacet.get())
    repository.attach(attributesFacet.get())
    repository.attach(groupFacet.get())
    repository.attach(httpClientFacet.get())
    repository.attach(galleryFacet.get())
    repository.attach(securityFacet.get())
    repository.attach(configure(viewFacet.get()))
    repository.attach(groupFormatFacet.get())
    repository.attach(serviceIndexFacet.get())
    repository.attach(groupSearchFacet.get())
    repository.attach(versionCheckFacet.get())
    repository.attach(nugetV3GroupRegistrationIndexFacet.get())
    repository.attach(nugetV3GroupRegistrationPageFacet.get())
    repository.attach(nugetV3GroupRegistrationLeafFacet.get())
  }

  /**
   * Configure {@link ViewFacet}.
   */
  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder()

    // Registered ahead of every v2 route, so the v3 paths are already in the router when the v2
    // matchers are added.
    addV3GroupRoutes(router)

    // "/"
    Route.Builder builder = new Route.Builder()
        .matcher(LogicMatchers.or(
            new LiteralMatcher('/'),
            new LiteralMatcher('/\$metadata')
        ))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(v2VersionHandler)
        .handler(staticFeedHandler)
    // The root and $metadata chain ends in staticFeedHandler with no notFound after it, and it has
    // no timing or exception handler.
    router.route(builder.create())

    // feed and feed-count queries
    builder = new Route.Builder()
        .matcher(LogicMatchers.or(
            new TokenMatcher(OrientNugetFeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(OrientNugetFeedHandler.FEED_PATTERN)))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2VersionHandler)
        .handler(unitOfWorkHandler)
        .handler(lastDownloadedHandler)
        .handler(feedHandler)
        .handler(HttpHandlers.notFound())
    // In this chain unitOfWorkHandler comes before lastDownloadedHandler and feedHandler, so both
    // run after it. A feed or count query that feedHandler passes on reaches notFound.
    router.route(builder.create())

    // package entry and package versions
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
            new TokenMatcher(OrientNugetFeedHandler.PACKAGE_ENTRY_PATTERN),
            new TokenMatcher(OrientNugetFeedHandler.PACKAGE_VERSIONS_PATTERN)))
        .handler(v2VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(feedHandler)
        .handler(HttpHandlers.notFound())
        .create())

    // The chain runs timing, security, the v2 version check and exception handling before the
    // group handler. The final notFound answers any request that the group handler passes on.
    builder = new Route.Builder()
        .matcher(new TokenMatcher(OrientNugetFeedHandler.PACKAGE_ENTRY_PATTERN))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2VersionHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())

    // This matcher also appears in the package entry and versions route above, which is built from
    // addStandardHandlers and ends in feedHandler; that route answers the package entry first, so
    // the entry is the group's own, as its feeds are.
    router.route(builder.create())

    // "{id}/{version}"
    builder = new Route.Builder()
        .matcher(new TokenMatcher('/{id}/{version}'))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2VersionHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .handler(HttpHandlers.notFound())
    // Uses the same chain as the package entry route above, so a bare /{id}/{version} request
    // is also resolved through groupHandler.
    router.route(builder.create())

    //catch-all
    router.defaultHandlers(HttpHandlers.notFound())

    // Builds the router once and installs it. The same facet is returned so apply can attach it.
    facet.configure(router.create())
    facet
  }

  // Package content and manifest requests go to v3GroupHandler, and version lists go to
  // packageVersionsHandler. All three are tagged with the PACKAGE_BASE_ADDRESS service type.
  private addV3GroupRoutes(Router.Builder router) {
    addServiceIndexRoute(router)
    addSearchRoutes(router)
    addPackageRoute(router, NugetRouteConstants.getContentMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)
    addPackageRoute(router, NugetRouteConstants.getManifestMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), v3GroupHandler)
    addPackageRoute(router, NugetRouteConstants.getVersionsMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.path), packageVersionsHandler)
    addRegistrationsRoutes(router)
  }

  // Limits the matcher to GET and HEAD through withAllowedMethods before handing it to
  // addServiceTypeRoute, which supplies the rest of the chain.
  private void addPackageRoute(Router.Builder router, Matcher matcher, Handler handler) {

    addServiceTypeRoute(router, withAllowedMethods(matcher, HttpMethods.GET, HttpMethods.HEAD), PackageBaseAddress.PACKAGE_BASE_ADDRESS, handler)
  }

  // Adds two routes for each RegistrationsBaseUrl value, one for the index and one for the leaf.
  // With three enum values, for example, that gives six routes, each built from that value's path.
  private void addRegistrationsRoutes(Router.Builder router) {
    for (NugetServiceType serviceType in RegistrationsBaseUrl.values()) {
      addRegistrationRoute(router, NugetRouteConstants.getRegistrationIndexMatcher(serviceType.path), AssetKind.REGISTRATION_INDEX,
          serviceType)
      addRegistrationRoute(router, NugetRouteConstants.getRegistrationLeafMatcher(serviceType.path), AssetKind.REGISTRATION_LEAF,
          serviceType)
    }
  }

  // The service type and asset kind handlers run before groupRegistrationHandler, so the
  // registration handler sees both. This chain has no trailing notFound, and setting the matcher
  // after the handlers does not change handler order.
  private Router.Builder addRegistrationRoute(Router.Builder router,
                                              Matcher matcher,
                                              AssetKind assetKind,
                                              NugetServiceType serviceType)
  {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
        .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
        .handler(groupRegistrationHandler)
        .matcher(withAllowedMethods(matcher, HttpMethods.GET, HttpMethods.HEAD))
        .create()
    )
  }

  // Adds one route per SearchQueryService value, matched on that value's path alone. Unlike the
  // package and registration routes, it places no HTTP method restriction.
  private Router.Builder addSearchRoutes(Router.Builder router) {
    for (NugetServiceType serviceType in SearchQueryService.values()) {
      addServiceTypeRoute(router, new TokenMatcher(serviceType.path), serviceType, groupSearchHandler)
    }
  }

  // The common v3 chain is addStandardHandlers, the v3 version check, the service type tag, the
  // given handler and a final notFound for requests that handler passes on.
  private Router.Builder addServiceTypeRoute(Router.Builder router,
                                             Matcher matcher,
                                             NugetServiceType serviceType,
                                             Handler handler)
  {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
        .handler(handler)
        .handler(HttpHandlers.notFound())
        .matcher(matcher)
        .create()
    )
  }

  // The service index route accepts only GET and HEAD and is tagged with the SERVICE_INDEX asset
  // kind before groupIndexServiceHandler. It is protected, unlike the other route helpers.
  protected Router.Builder addServiceIndexRoute(Router.Builder router) {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(groupIndexServiceHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create()
    )
  }
}
