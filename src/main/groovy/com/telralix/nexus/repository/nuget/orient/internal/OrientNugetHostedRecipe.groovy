/*
 * Builds hosted NuGet repositories on Orient storage: apply attaches the storage, search, gallery,
 * v3, registration, format, service-index, restore and replication facets, plus a view facet whose
 * router configure assembles. The router first gets the v3 read routes, then a catch-all PUT route
 * for pushes, then the feed and package routes from the support class, with 404 for anything
 * unmatched. Every v3 route is built the same way: addStandardHostedHandlers prepends the optional
 * subFormatHandler and the shared standard handlers, the route adds its own handlers, and a
 * matcher limits the path and, for most routes, the HTTP methods.
 */
package com.telralix.nexus.repository.nuget.orient.internal

import com.telralix.nexus.repository.nuget.internal.v3.NugetHostedIndexServiceHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageContentHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageManifestHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageVersionsHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetPageLeafCatalogEntryHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRegistrationIndexHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRegistrationLeafHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedSearchHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedServiceIndexFacetImpl
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SearchFacet
import com.telralix.nexus.repository.nuget.orient.OrientNugetReplicationFacet
import com.telralix.nexus.repository.nuget.orient.internal.v3.OrientNugetHostedFormatFacet
import com.telralix.nexus.repository.nuget.orient.internal.v3.OrientNugetV3HostedFacet
import com.telralix.nexus.repository.nuget.orient.internal.v3.packagemetadata.OrientNugetRegistrationsFacet
import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet
import javax.annotation.Nonnull
import javax.annotation.Nullable
import javax.annotation.Priority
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
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router
import org.sonatype.nexus.repository.view.matchers.ActionMatcher
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

import static com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers.assetKindHandler
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.CONTENT_NXRM_PATH
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.indexMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.leafMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.pageLeafCatalogMatcher
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.serviceIndexMatcher
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_INDEX
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_LEAF
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_PAGE_LEAF_CATALOG
import static com.telralix.nexus.repository.nuget.v3.AssetKind.SERVICE_INDEX

/**
 * Hosted recipe for Orient implementation.
 *
 */
@Named(NAME)
@Singleton
@Priority(Integer.MAX_VALUE)
@AvailabilityVersion(from = '1.0')
class OrientNugetHostedRecipe
    extends OrientNugetRecipeSupport
{
  // Also used as the @Named qualifier of this recipe, so the string is the recipe name other code
  // looks it up by.
  public static final String NAME = 'nuget-hosted'

  // Injected as a Provider and only read through get() inside apply, so the facet is obtained when
  // a repository is configured rather than when this singleton is built.
  @Inject
  @Named("hosted")
  Provider<NugetGalleryFacet> galleryFacet

  @Inject
  NugetHostedIndexServiceHandler hostedIndexServiceHandler

  @Inject
  NugetPackageVersionsHandler packageVersionsHandler

  @Inject
  NugetPackageContentHandler packageContentHandler

  @Inject
  NugetPackageManifestHandler packageManifestHandler

  @Inject
  Provider<OrientNugetV3HostedFacet> v3HostedFacet

  @Inject
  Provider<NugetV3SearchFacet> v3SearchFacetProvider

  @Inject
  NugetRegistrationIndexHandler metadataHandler

  @Inject
  NugetRegistrationLeafHandler registrationLeafHandler

  @Inject
  NugetPageLeafCatalogEntryHandler pageLeafCatalogHandler

  @Inject
  NugetV3HostedSearchHandler searchHandler

  @Inject
  Provider<OrientNugetRegistrationsFacet> registrationsFacet

  @Inject
  Provider<OrientNugetHostedFormatFacet> formatFacet

  @Inject
  Provider<NugetV3HostedServiceIndexFacetImpl> serviceIndexFacet

  @Inject
  Provider<OrientNugetReplicationFacet> replicationFacet

  // May be null when nothing binds this name; addStandardHostedHandlers then leaves it out of
  // every route's chain.
  @Inject
  @Nullable
  @Named("nexus.analytics.subFormatHandler")
  Handler subFormatHandler

  // Passes the "hosted" type and "nuget" format qualifiers through to the support class, which
  // exposes them as this recipe's type and format.
  @Inject
  OrientNugetHostedRecipe(
      final @Named("hosted") Type type,
      final @Named("nuget") Format format)
  {
    super(type, format)
  }

  @Override
  void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(storageFacet.get())
    repository.attach(attributesFacet.get())
    repository.attach(componentMaintenance.get())
    repository.attach(searchFacet.get())
    repository.attach(galleryFacet.get())
    repository.attach(securityFacet.get())
    repository.attach(v3HostedFacet.get())
    repository.attach(registrationsFacet.get())
    repository.attach(v3SearchFacetProvider.get())
    repository.attach(formatFacet.get())
    repository.attach(serviceIndexFacet.get())
    // The view facet's router is built here, at attach time, from the handlers injected into this
    // recipe.
    repository.attach(configure(viewFacet.get()))
    repository.attach(nugetRestoreFacet.get())
    repository.attach(replicationFacet.get())
  }

  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder()

    // The v3 read routes are registered before the PUT route and the feed and package routes.
    addV3HostedRoutes(router)

    // Matches any PUT whatever its path, so every push goes through this chain ending in
    // pushHandler. It is built without addStandardHostedHandlers, so subFormatHandler never runs
    // for pushes.
    router.route(new Route.Builder()
        .matcher(new ActionMatcher(HttpMethods.PUT))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(unitOfWorkHandler)
        .handler(pushHandler)
        .create())

    addFeedRoutes(router)
    addPackageRoute(router)
    // A request no route matches gets a 404.
    router.defaultHandlers(HttpHandlers.notFound())
    facet.configure(router.create())

    return facet
  }

  // Adds the service index, the versions, content and manifest routes under CONTENT_NXRM_PATH, the
  // three registration routes and the search route, in that order.
  protected Router.Builder addV3HostedRoutes(final Router.Builder router) {
    addServiceIndexRoute(router)
    addBaseAddressPackageVersionRoute(router)
    addBaseAddressPackageContentRoute(router)
    addBaseAddressPackageManifestRoute(router)
    addRegistrationsRoute(router)
    addSearchRoute(router)

    return router
  }

  // The asset kind is set on the request before hostedIndexServiceHandler runs; only GET and HEAD
  // match.
  protected Router.Builder addServiceIndexRoute(final Router.Builder router) {
    router.route(
        addStandardHostedHandlers(new Route.Builder())
            .handler(lastDownloadedHandler)
            .handler(assetKindHandler(SERVICE_INDEX))
            .handler(hostedIndexServiceHandler)
            .matcher(
            withAllowedMethods(
                serviceIndexMatcher(), HttpMethods.GET, HttpMethods.HEAD
            ))
            .create())
  }

  // Versions lookups under CONTENT_NXRM_PATH, GET and HEAD only, with no asset kind or
  // last-downloaded handler.
  protected Router.Builder addBaseAddressPackageVersionRoute(final Router.Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageVersionsHandler)
        .matcher(withAllowedMethods(
            NugetRouteConstants.getVersionsMatcher(CONTENT_NXRM_PATH), HttpMethods.GET, HttpMethods.HEAD))
        .create())
  }

  // The only v3 route that records user agents for analytics; it also updates last-downloaded data
  // before packageContentHandler serves the package.
  protected Router.Builder addBaseAddressPackageContentRoute(final Router.Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        // without an analytics handler, pass the request straight on
        .handler(analyticsUserAgentHandler ?: { it.proceed() } as Handler)
        .handler(lastDownloadedHandler)
        .handler(packageContentHandler)
        .matcher(withAllowedMethods(
            NugetRouteConstants.getContentMatcher(CONTENT_NXRM_PATH), HttpMethods.GET, HttpMethods.HEAD))
        .create())
  }

  protected Router.Builder addBaseAddressPackageManifestRoute(final Router.Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageManifestHandler)
        .matcher(withAllowedMethods(
            NugetRouteConstants.getManifestMatcher(CONTENT_NXRM_PATH), HttpMethods.GET, HttpMethods.HEAD))
        .create())
  }

  // Adds three GET/HEAD routes, for the registration index, a registration leaf and a page leaf
  // catalog entry; each tags the request with its asset kind before lastDownloadedHandler and its
  // own handler run.
  protected Router.Builder addRegistrationsRoute(final Router.Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(assetKindHandler(REGISTRATION_INDEX))
        .handler(lastDownloadedHandler)
        .handler(metadataHandler)
        .matcher(withAllowedMethods(indexMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(assetKindHandler(REGISTRATION_LEAF))
        .handler(lastDownloadedHandler)
        .handler(registrationLeafHandler)
        .matcher(withAllowedMethods(leafMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(assetKindHandler(REGISTRATION_PAGE_LEAF_CATALOG))
        .handler(lastDownloadedHandler)
        .handler(pageLeafCatalogHandler)
        .matcher(withAllowedMethods(pageLeafCatalogMatcher(), HttpMethods.GET, HttpMethods.HEAD))
        .create())
  }

  // Matched only by the token pattern, with no withAllowedMethods, so any HTTP method whose path
  // fits SEARCH_ROUTE_TOKEN_PATTERN reaches searchHandler.
  protected Router.Builder addSearchRoute(final Router.Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(searchHandler)
        .matcher(new TokenMatcher(SEARCH_ROUTE_TOKEN_PATTERN))
        .create())
  }

  // Puts subFormatHandler, when present, ahead of the support class's standard handlers, so it
  // runs first on every v3 route built here; returns the same builder for further chaining.
  Route.Builder addStandardHostedHandlers(final Route.Builder builder) {
    // Groovy truth: a null handler is skipped rather than added to the chain.
    if (subFormatHandler) {
      builder.handler(subFormatHandler)
    }
    return addStandardHandlers(builder)
  }
}
