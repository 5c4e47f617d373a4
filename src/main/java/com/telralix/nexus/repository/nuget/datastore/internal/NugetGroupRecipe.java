/*
 * Defines the "nuget-group" recipe. Calling apply attaches content, group, HTTP client, security
 * and view facets to a repository, then the V3 format, browse, service index, search and
 * registration facets, then the V2 remote gallery facet and finally the version check facet.
 * configure builds the request router: V3 routes first, then V2 feed routes, then a catch-all
 * "/{id}/{version}" route, with a 404 handler for anything unmatched. Facet providers and handlers
 * arrive through setters after the constructor, so apply must only run once Spring has called them
 * all. The recipe is a singleton, so every group repository it configures shares the same handler
 * instances.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2RemoteGalleryFacet;
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionCheckFacetImpl;
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler;
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers;
import com.telralix.nexus.repository.nuget.internal.NugetV2StaticFeedHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupPackageVersionsHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationIndexFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationLeafFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationPageFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupServiceIndexHandler;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.NugetV3GroupServiceIndexFacetImpl;
import com.telralix.nexus.repository.nuget.v3.PackageBaseAddress;
import com.telralix.nexus.repository.nuget.v3.RegistrationsBaseUrl;
import com.telralix.nexus.repository.nuget.v3.SearchQueryService;

import jakarta.inject.Provider;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(NugetGroupRecipe.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetGroupRecipe
    extends NugetRecipeSupport
{
  /**
   * Serves as this bean's Spring qualifier and as the recipe name.
   */
  public static final String NAME = "nuget-group";

  /**
   * Held as a Provider so apply asks for a fresh instance on each call; because NugetGroupFacet is
   * prototype-scoped, each repository gets its own group facet.
   */
  private Provider<NugetGroupFacet> groupFacet;

  private Provider<NugetV2RemoteGalleryFacet> remoteV2GalleryFacet;

  private Provider<HttpClientFacet> httpClientFacet;

  private Provider<NugetV3GroupServiceIndexFacetImpl> serviceIndexFacet;

  private Provider<NugetV3GroupRegistrationIndexFacet> nugetV3GroupRegistrationIndexFacet;

  private Provider<NugetV3GroupRegistrationPageFacet> nugetV3GroupRegistrationPageFacet;

  private Provider<NugetV3GroupRegistrationLeafFacet> nugetV3GroupRegistrationLeafFacet;

  private Provider<NugetV3FormatFacet> formatFacet;

  private Provider<NugetV3GroupSearchFacet> groupSearchFacet;

  private Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet;

  //Handlers

  private NugetV3GroupServiceIndexHandler groupIndexServiceHandler;

  private NugetV3GroupSearchHandler groupSearchHandler;

  private NugetV3GroupRegistrationHandler groupRegistrationHandler;

  private NugetGroupHandler groupHandler;

  private NugetV3GroupHandler v3GroupHandler;

  private NugetV3GroupPackageVersionsHandler packageVersionsHandler;

  private NugetV2StaticFeedHandler staticFeedHandler;

  private NugetV2FeedHandler v2FeedHandler;

  /**
   * The V2 and V3 version handlers sit in the routes ahead of the handler that answers the
   * request.
   */
  private NugetGroupVersionHandler.NugetGroupVersionV2Handler v2VersionHandler;

  private NugetGroupVersionHandler.NugetGroupVersionV3Handler v3VersionHandler;

  /**
   * Only the group type and the nuget format come through the constructor; every facet provider
   * and handler is set later by the setters below.
   */
  @Autowired
  public NugetGroupRecipe(
          @Qualifier("group") final Type type, @Qualifier("nuget") final Format format)
  {
    super(type, format);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // Each get() on a provider hands back the facet to attach; apply fails if any provider has not
    // been injected yet.
    repository.attach(contentFacet.get());
    repository.attach(groupFacet.get());
    repository.attach(httpClientFacet.get());
    repository.attach(securityFacet.get());
    // configure fills the view facet with this recipe's router and returns the same facet, so the
    // router is in place when the facet is attached.
    repository.attach(configure(viewFacet.get()));
    //V3 facets
    repository.attach(formatFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(serviceIndexFacet.get());
    repository.attach(groupSearchFacet.get());
    repository.attach(nugetV3GroupRegistrationIndexFacet.get());
    repository.attach(nugetV3GroupRegistrationPageFacet.get());
    repository.attach(nugetV3GroupRegistrationLeafFacet.get());
    //V2 facets
    repository.attach(remoteV2GalleryFacet.get());
    //Attach version check facet last
    repository.attach(versionCheckFacet.get());
  }

  /**
   * Routes are tried in the order they are registered, and the first match handles the request.
   * The specific V3 and V2 patterns are therefore added before the broad "/{id}/{version}"
   * pattern. For example, a V2 path such as "/$metadata" is claimed by its own route and never
   * reaches the group handler.
   */
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder();

    addV3GroupRoutes(router);

    addV2FeedGroupRoutes(router);

    // Catch-all route for paths of the form "/{id}/{version}" that no earlier route claimed; the
    // group handler resolves them across the group's members.
    router.route(new Route.Builder()
        .matcher(new TokenMatcher("/{id}/{version}"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(groupHandler)
        .create());

    // Any request that matches none of the routes above gets a not-found response.
    router.defaultHandlers(HttpHandlers.notFound());
    facet.configure(router.create());
    return facet;
  }

  /**
   * Registers the V2 routes. Two routes both match "/Packages(Id='{id}',Version='{version}')", and
   * because the first match wins, the order of the two calls decides which handler chain serves a
   * single-package lookup.
   */
  private void addV2FeedGroupRoutes(Router.Builder router) {
    // The root and "/$metadata" documents come from the static feed handler, after security,
    // routing and the V2 version check. This chain has no timing or exception handler.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(
            new LiteralMatcher("/"),
            new LiteralMatcher("/$metadata")
        ))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(v2VersionHandler)
        .handler(staticFeedHandler)
        .create());

    // Feed and feed-count queries use the feed handler's own patterns. When no analytics handler
    // is set, Context::proceed stands in as a pass-through step that just hands the request to the
    // next handler, so the chain keeps the same shape either way.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(
            new TokenMatcher(NugetV2FeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.FEED_PATTERN)
        ))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(
            analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler
                : Context::proceed)
        .handler(v2VersionHandler)
        .handler(v2FeedHandler)
        .create());

    // start from the standard handler chain
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
            new TokenMatcher("/Packages(Id='{id}',Version='{version}')"),
            new TokenMatcher("/package-versions/{id}")))
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler
            : Context::proceed)
        .handler(v2VersionHandler)
        .handler(v2FeedHandler)
        .create());

    // Single package lookup by id and version, after the route above, which answers it from the
    // group's own feed. The V2 version handler runs before the group handler.
    router.route(new Route.Builder()
        .matcher(new TokenMatcher("/Packages(Id='{id}',Version='{version}')"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(v2VersionHandler)
        .handler(groupHandler)
        .create());
  }

  /**
   * The V3 routes go in this order: service index, search, the three package base address routes,
   * then registrations.
   */
  private void addV3GroupRoutes(Router.Builder router) {
    addServiceIndexRoute(router);

    addSearchRoutes(router);

    //Packages
    addPackageRoute(router, NugetRouteConstants.getContentMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath()),
        v3GroupHandler);
    // Manifest requests share the content handler; only the versions listing below goes to a
    // separate handler.
    addPackageRoute(router, NugetRouteConstants.getManifestMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath()),
        v3GroupHandler);
    // Listing a package's versions goes to the package versions handler, which answers for the
    // group as a whole.
    addPackageRoute(router, NugetRouteConstants.getVersionsMatcher(PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath()),
        packageVersionsHandler);

    addRegistrationsRoutes(router);
  }

  /**
   * Package routes accept only GET and HEAD, and carry the package base address service type into
   * the context for the handler.
   */
  private void addPackageRoute(final Router.Builder router, final Matcher matcher, final Handler handler) {
    addServiceTypeRoute(
        router,
        withAllowedMethods(matcher, "GET", "HEAD"),
        PackageBaseAddress.PACKAGE_BASE_ADDRESS,
        handler
    );
  }

  /**
   * Adds two routes for each registrations base URL variant, one for the registration index and
   * one for the leaf. The number of routes therefore grows with the number of RegistrationsBaseUrl
   * values, for example four routes for two variants.
   */
  private void addRegistrationsRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType : RegistrationsBaseUrl.values()) {
      addRegistrationRoute(
          router,
          NugetRouteConstants.getRegistrationIndexMatcher(serviceType.getPath()),
          AssetKind.REGISTRATION_INDEX,
          serviceType
      );
      addRegistrationRoute(
          router,
          NugetRouteConstants.getRegistrationLeafMatcher(serviceType.getPath()),
          AssetKind.REGISTRATION_LEAF,
          serviceType
      );
    }
  }

  /**
   * The service type and asset kind handlers record which registration variant and document type
   * were requested, so the shared group registration handler can tell them apart. The route
   * accepts only GET and HEAD, and the builder picks up the matcher after the handlers without any
   * change in meaning.
   */
  private void addRegistrationRoute(final Router.Builder router,
                                    final Matcher matcher,
                                    final AssetKind assetKind,
                                    final NugetServiceType serviceType)
  {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
        .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
        .handler(groupRegistrationHandler)
        .matcher(withAllowedMethods(matcher, "GET", "HEAD"))
        .create());
  }

  /**
   * Adds one search route for each search query service variant, matched on that variant's path.
   * Each route tags the request with its service type before the group search handler runs.
   */
  private void addSearchRoutes(final Router.Builder router) {
    for (NugetServiceType serviceType : SearchQueryService.values()) {
      addServiceTypeRoute(
          router,
          new TokenMatcher(serviceType.getPath()),
          serviceType,
          groupSearchHandler
      );
    }
  }

  /**
   * Shared V3 route shape: the standard handlers, then the V3 version handler, then the service
   * type marker, then the given handler. Unlike the registration and service index routes, this
   * one has no last-downloaded handler.
   */
  private void addServiceTypeRoute(final Router.Builder router,
                                   final Matcher matcher,
                                   final NugetServiceType serviceType,
                                   final Handler handler) {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(NugetSimpleHandlers.serviceTypeHandler(serviceType))
        .handler(handler)
        .matcher(matcher)
        .create());
  }

  /**
   * Protected, so a subclass can replace the service index route. Service index requests are
   * limited to GET and HEAD and tagged with the service index asset kind before the group service
   * index handler builds the response.
   */
  protected void addServiceIndexRoute(final Router.Builder router) {
    router.route(addStandardHandlers(new Route.Builder())
        .handler(v3VersionHandler)
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(groupIndexServiceHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), "GET", "HEAD"))
        .create());
  }

  @Autowired
  public void setGroupFacet(final Provider<NugetGroupFacet> groupFacet) {
    this.groupFacet = groupFacet;
  }

  @Autowired
  public void setRemoteV2GalleryFacet(final Provider<NugetV2RemoteGalleryFacet> remoteV2GalleryFacet) {
    this.remoteV2GalleryFacet = remoteV2GalleryFacet;
  }

  @Autowired
  public void setHttpClientFacet(final Provider<HttpClientFacet> httpClientFacet) {
    this.httpClientFacet = httpClientFacet;
  }

  @Autowired
  public void setServiceIndexFacet(final Provider<NugetV3GroupServiceIndexFacetImpl> serviceIndexFacet) {
    this.serviceIndexFacet = serviceIndexFacet;
  }

  @Autowired
  public void setNugetV3GroupRegistrationIndexFacet(final Provider<NugetV3GroupRegistrationIndexFacet> nugetV3GroupRegistrationIndexFacet) {
    this.nugetV3GroupRegistrationIndexFacet = nugetV3GroupRegistrationIndexFacet;
  }

  @Autowired
  public void setNugetV3GroupRegistrationPageFacet(final Provider<NugetV3GroupRegistrationPageFacet> nugetV3GroupRegistrationPageFacet) {
    this.nugetV3GroupRegistrationPageFacet = nugetV3GroupRegistrationPageFacet;
  }

  @Autowired
  public void setNugetV3GroupRegistrationLeafFacet(final Provider<NugetV3GroupRegistrationLeafFacet> nugetV3GroupRegistrationLeafFacet) {
    this.nugetV3GroupRegistrationLeafFacet = nugetV3GroupRegistrationLeafFacet;
  }

  @Autowired
  public void setFormatFacet(final Provider<NugetV3FormatFacet> formatFacet) {
    this.formatFacet = formatFacet;
  }

  @Autowired
  public void setGroupSearchFacet(final Provider<NugetV3GroupSearchFacet> groupSearchFacet) {
    this.groupSearchFacet = groupSearchFacet;
  }

  @Autowired
  public void setVersionCheckFacet(final Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet) {
    this.versionCheckFacet = versionCheckFacet;
  }

  @Autowired
  public void setGroupIndexServiceHandler(final NugetV3GroupServiceIndexHandler groupIndexServiceHandler) {
    this.groupIndexServiceHandler = groupIndexServiceHandler;
  }

  @Autowired
  public void setGroupSearchHandler(final NugetV3GroupSearchHandler groupSearchHandler) {
    this.groupSearchHandler = groupSearchHandler;
  }

  @Autowired
  public void setGroupRegistrationHandler(final NugetV3GroupRegistrationHandler groupRegistrationHandler) {
    this.groupRegistrationHandler = groupRegistrationHandler;
  }

  @Autowired
  public void setGroupHandler(final NugetGroupHandler groupHandler) {
    this.groupHandler = groupHandler;
  }

  @Autowired
  public void setV3GroupHandler(final NugetV3GroupHandler v3GroupHandler) {
    this.v3GroupHandler = v3GroupHandler;
  }

  @Autowired
  public void setPackageVersionsHandler(final NugetV3GroupPackageVersionsHandler packageVersionsHandler) {
    this.packageVersionsHandler = packageVersionsHandler;
  }

  @Autowired
  public void setStaticFeedHandler(final NugetV2StaticFeedHandler staticFeedHandler) {
    this.staticFeedHandler = staticFeedHandler;
  }
  /**
   * The V2 feed handler is shared by the feed, feed-count and standard-chain V2 routes.
   */
  @Autowired
  public void setV2FeedHandler(final NugetV2FeedHandler v2FeedHandler) {
    this.v2FeedHandler = v2FeedHandler;
  }
  @Autowired
  public void setV2VersionHandler(final NugetGroupVersionHandler.NugetGroupVersionV2Handler v2VersionHandler) {
    this.v2VersionHandler = v2VersionHandler;
  }

  /**
   * The V3 version handler runs in every V3 route built by this recipe, after the standard
   * handlers and before the handler that answers the request.
   */
  @Autowired
  public void setV3VersionHandler(final NugetGroupVersionHandler.NugetGroupVersionV3Handler v3VersionHandler) {
    this.v3VersionHandler = v3VersionHandler;
  }
}
