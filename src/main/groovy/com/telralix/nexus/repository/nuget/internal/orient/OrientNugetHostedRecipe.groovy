/*
 * Sets up a hosted NuGet repository. apply attaches storage, search, gallery, security, V3 hosted,
 * registration, search, format and service-index facets, then a view facet whose router is built
 * here, then the restore facet. configure adds routes in a fixed order: the V3 service index, the
 * base-address version, content and manifest routes, the registration routes and search first,
 * then a catch-all PUT push route, then the feed and package routes from the support class.
 * Requests that match no route get a not-found response. Each V3 route starts with the standard
 * hosted handlers, which put the optional analytics sub-format handler ahead of the shared support
 * handlers.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers
import com.telralix.nexus.repository.nuget.internal.v3.NugetHostedFormatFacet
import com.telralix.nexus.repository.nuget.internal.v3.NugetHostedIndexServiceHandler
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedServiceIndexFacetImpl
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetPackageContentHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetPackageManifestHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetPackageVersionsHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetPageLeafCatalogEntryHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetRegistrationIndexHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetRegistrationLeafHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetV3HostedFacet
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetV3HostedSearchHandler
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetV3SearchFacet
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientNugetRegistrationsFacet
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet
import com.telralix.nexus.repository.nuget.v3.AssetKind

import javax.annotation.Nonnull
import javax.annotation.Nullable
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
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router.Builder
import org.sonatype.nexus.repository.view.matchers.ActionMatcher
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

/**
 * A {@link OrientNugetRecipeSupport} that creates hosted Nuget repositories.
 *
 */
@Named("nuget-hosted")
@Singleton
class OrientNugetHostedRecipe
    extends OrientNugetRecipeSupport
{
  // Same string as the @Named qualifier on this recipe.
  public static final String NAME = "nuget-hosted"

  // Provider-typed fields are resolved with get() only inside apply, when a repository is being
  // set up.
  @Inject
  @Named("hosted")
  Provider<OrientNugetGalleryFacet> galleryFacet

  @Inject
  NugetHostedIndexServiceHandler hostedIndexServiceHandler

  @Inject
  OrientNugetPackageVersionsHandler packageVersionsHandler

  @Inject
  OrientNugetPackageContentHandler packageContentHandler

  @Inject
  OrientNugetPackageManifestHandler packageManifestHandler

  @Inject
  Provider<OrientNugetV3HostedFacet> v3HostedFacet

  @Inject
  Provider<OrientNugetV3SearchFacet> v3SearchFacetProvider

  @Inject
  OrientNugetRegistrationIndexHandler metadataHandler

  @Inject
  OrientNugetRegistrationLeafHandler registrationLeafHandler

  @Inject
  OrientNugetPageLeafCatalogEntryHandler pageLeafCatalogHandler

  @Inject
  OrientNugetV3HostedSearchHandler searchHandler

  @Inject
  Provider<OrientNugetRegistrationsFacet> registrationsFacet

  @Inject
  Provider<NugetHostedFormatFacet> formatFacet

  @Inject
  Provider<NugetV3HostedServiceIndexFacetImpl> serviceIndexFacet

  // May be absent, so addStandardHostedHandlers adds it only when injected.
  @Nullable
  @Inject
  @Named("nexus.analytics.subFormatHandler")
  Handler subFormatHandler

  // The hosted type and the nuget format are picked by qualifier and passed on to the support
  // class.
  @Inject
  OrientNugetHostedRecipe(final @Named("hosted") Type type,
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
    // configure builds and installs the router on the view facet before it is attached, so the
    // view is ready to serve as soon as it joins the repository.
    repository.attach(configure(viewFacet.get()))
    repository.attach(nugetRestoreFacet.get())
  }

  /**
   * Configure the view with the V3 hosted, push, feed and package routes
   */
  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    // A new router is built on each configure call, so routes never carry over between
    // repositories.
    Builder router = new Builder()

    // Routes are tried in the order they are added. The specific V3 matchers are registered before
    // the PUT, feed and package routes so they take precedence where paths overlap.
    addV3HostedRoutes(router)

    // Matches on HTTP method alone, so any PUT that no earlier route claimed reaches pushHandler.
    // pushHandler comes last, after the timing, security, exception, contributor and unit-of-work
    // handlers.
    router.route(new Route.Builder()
        .matcher(new ActionMatcher(HttpMethods.PUT))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(unitOfWorkHandler)
        .handler(pushHandler)
        .create()
    )

    addFeedRoutes(router)

    addPackageRoute(router)

    // Fallback for requests no route matched: a not-found response.
    router.defaultHandlers(HttpHandlers.notFound())

    // The router is installed on the given facet, and that same facet is returned so apply can
    // attach it.
    facet.configure(router.create())

    return facet
  }

  // Registers every V3 route, and returns the same builder so calls can be chained.
  protected Builder addV3HostedRoutes(Builder router) {
    //serviceIndex
    addServiceIndexRoute(router)

    //properties
    addBaseAddressPackageVersionRoute(router)
    // All three base-address routes use matchers built from CONTENT_NXRM_PATH, and each allows
    // only GET and HEAD.
    addBaseAddressPackageContentRoute(router)
    addBaseAddressPackageManifestRoute(router)

    //NuGet V3 Registrations
    addRegistrationsRoute(router)

    //V3 hosted search
    addSearchRoute(router)

    return router
  }

  // Handler order: standard hosted handlers, last-downloaded tracking, tagging the request as
  // SERVICE_INDEX, then the service index handler. Groovy returns the value of router.route(...)
  // as this method's result.
  protected Builder addServiceIndexRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(hostedIndexServiceHandler)
        .matcher(
            withAllowedMethods(
                NugetMetadataMatcher.serviceIndexMatcher(),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create()
    )
  }

  // Version listing under the base address. No asset kind is tagged here, unlike the service index
  // and registration routes.
  protected Builder addBaseAddressPackageVersionRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageVersionsHandler)
        .matcher(
            withAllowedMethods(
                NugetRouteConstants.getVersionsMatcher(NugetRouteConstants.CONTENT_NXRM_PATH),
                HttpMethods.GET,
                HttpMethods.HEAD))
        .create())
  }

  // Package content download under the base address, read-only through GET and HEAD.
  protected Builder addBaseAddressPackageContentRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageContentHandler)
        .matcher(
            withAllowedMethods(
                NugetRouteConstants.getContentMatcher(NugetRouteConstants.CONTENT_NXRM_PATH),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create()
    )
  }

  // Package manifest under the base address, read-only through GET and HEAD.
  protected Builder addBaseAddressPackageManifestRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageManifestHandler)
        .matcher(
            withAllowedMethods(
                NugetRouteConstants.getManifestMatcher(NugetRouteConstants.CONTENT_NXRM_PATH),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create()
    )
  }

  // Registers three registration routes: index, leaf and page leaf catalog. Each tags its asset
  // kind before its own handler runs.
  protected Builder addRegistrationsRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_INDEX))
        .handler(metadataHandler)
        .matcher(
            withAllowedMethods(
                NugetMetadataMatcher.indexMatcher(),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create())

    // Registration leaf route, tagged REGISTRATION_LEAF ahead of registrationLeafHandler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_LEAF))
        .handler(registrationLeafHandler)
        .matcher(
            withAllowedMethods(
                NugetMetadataMatcher.leafMatcher(),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create()
    )

    // Page leaf catalog route, tagged REGISTRATION_PAGE_LEAF_CATALOG ahead of
    // pageLeafCatalogHandler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_PAGE_LEAF_CATALOG))
        .handler(pageLeafCatalogHandler)
        .matcher(
            withAllowedMethods(
                NugetMetadataMatcher.pageLeafCatalogMatcher(),
                HttpMethods.GET,
                HttpMethods.HEAD
            )
        )
        .create()
    )
  }

  // Matches by token pattern only, with no method restriction, so a PUT to a search path is served
  // here and never reaches the push route.
  protected Builder addSearchRoute(Builder router) {
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(searchHandler)
        .matcher(new TokenMatcher(NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN))
        .create()
    )
  }

  // Shared prefix for every V3 hosted route. When subFormatHandler is injected it is added before
  // the support-class handlers, so it runs first in the chain.
  Route.Builder addStandardHostedHandlers(Route.Builder builder) {
    // Groovy truth: a null handler is skipped, and the chain is then the standard handlers alone.
    if (subFormatHandler) {
      builder.handler(subFormatHandler)
    }
    return addStandardHandlers(builder)
  }
}
