/*
 * Base of the Orient-style NuGet recipes. It receives the facets each repository attaches as
 * providers and the shared handlers as instances, and offers builders for the V2 routes. A
 * subclass implements configure, building its router from addFeedRoutes, addPackageRoute and
 * routes of its own. Handlers run in the order they are added, so the standard timing, security
 * and routing handlers come before everything else in a route.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler
import com.telralix.nexus.repository.nuget.internal.NugetItemHandler
import com.telralix.nexus.repository.nuget.internal.NugetSecurityFacet
import com.telralix.nexus.repository.nuget.internal.NugetV2StaticFeedHandler
import com.telralix.nexus.repository.nuget.orient.OrientNugetRestoreFacet

import javax.inject.Inject
import javax.inject.Provider

import org.sonatype.nexus.repository.Facet
import org.sonatype.nexus.repository.Format
import org.sonatype.nexus.repository.RecipeSupport
import org.sonatype.nexus.repository.Type
import org.sonatype.nexus.repository.attributes.AttributesFacet
import org.sonatype.nexus.repository.routing.RoutingRuleHandler
import org.sonatype.nexus.repository.search.SearchFacet
import org.sonatype.nexus.repository.security.SecurityHandler
import org.sonatype.nexus.repository.storage.ComponentMaintenance
import org.sonatype.nexus.repository.storage.StorageFacet
import org.sonatype.nexus.repository.storage.UnitOfWorkHandler
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Matcher
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.Router
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler
import org.sonatype.nexus.repository.view.handlers.HandlerContributor
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler
import org.sonatype.nexus.repository.view.handlers.TimingHandler
import org.sonatype.nexus.repository.view.matchers.ActionMatcher
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher

/**
 * What the Orient-style NuGet recipes share: the facets every NuGet repository attaches, the stock
 * handlers, and the V2 routes (service root and $metadata, and the package route).
 */
abstract class OrientNugetRecipeSupport
    extends RecipeSupport
{
  // Facets are injected as providers so each repository can obtain its own instance through get().
  // The handlers below are single injected instances shared by every repository.
  @Inject
  Provider<StorageFacet> storageFacet

  @Inject
  Provider<AttributesFacet> attributesFacet

  @Inject
  Provider<ComponentMaintenance> componentMaintenance

  @Inject
  Provider<SearchFacet> searchFacet

  @Inject
  Provider<NugetSecurityFacet> securityFacet

  @Inject
  Provider<ConfigurableViewFacet> viewFacet

  @Inject
  Provider<OrientNugetRestoreFacet> nugetRestoreFacet

  @Inject
  TimingHandler timingHandler

  @Inject
  SecurityHandler securityHandler

  @Inject
  RoutingRuleHandler routingHandler

  @Inject
  ExceptionHandler exceptionHandler

  @Inject
  HandlerContributor handlerContributor

  @Inject
  ConditionalRequestHandler conditionalRequestHandler

  @Inject
  ContentHeadersHandler contentHeadersHandler

  @Inject
  UnitOfWorkHandler unitOfWorkHandler

  @Inject
  LastDownloadedHandler lastDownloadedHandler

  @Inject
  OrientNugetPushHandler pushHandler

  @Inject
  NugetV2StaticFeedHandler staticFeedHandler

  @Inject
  NugetItemHandler itemHandler

  @Inject
  OrientNugetFeedHandler feedHandler

  // The type and format are handed to RecipeSupport to identify the recipe.
  protected OrientNugetRecipeSupport(final Type type, final Format format) {
    super(type, format)
  }

  /**
   * Builds the repository's routes and installs them on the view facet, which it returns.
   */
  protected abstract Facet configure(final ConfigurableViewFacet facet)

  /**
   * The V2 service root and its $metadata, the feed operations and their $count, the package entry and the
   * package versions.
   */
  protected Router.Builder addFeedRoutes(final Router.Builder router) {
    // The service root and $metadata get security and routing checks only. There is no timing,
    // exception or unit-of-work handler on this route.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new LiteralMatcher('/'), new LiteralMatcher('/$metadata')))
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(staticFeedHandler)
        .create())
    // The exception handler follows the standard handlers, so failures from the unit of work and
    // the feed handler are turned into responses by it. The unit of work is opened before
    // feedHandler, so the gallery facet runs inside a transaction.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
            new TokenMatcher(NugetV2FeedHandler.FEED_COUNT_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.FEED_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN),
            new TokenMatcher(NugetV2FeedHandler.PACKAGE_VERSIONS_PATTERN)))
        .handler(exceptionHandler)
        .handler(unitOfWorkHandler)
        .handler(lastDownloadedHandler)
        .handler(feedHandler)
        .create())
    return router
  }

  /**
   * The package itself at /{id}/{version}: GET downloads it, DELETE deletes it.
   */
  protected Router.Builder addPackageRoute(final Router.Builder router) {
    // The matcher places no limit on the HTTP method, so itemHandler decides how each method is
    // answered. Conditional and content-header handling run before the unit of work is opened.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(new TokenMatcher('/{id}/{version}'))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(unitOfWorkHandler)
        .handler(lastDownloadedHandler)
        .handler(itemHandler)
        .create())
    return router
  }

  protected Route.Builder addStandardHandlers(final Route.Builder route) {
    // Every route built through this starts with timing, then security, then routing rules, so
    // timing covers the whole request and permission is checked before routing rules apply.
    return route
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
  }

  protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
    // Both the given matcher and the method must match. For example, withAllowedMethods(m, 'GET',
    // 'HEAD') leaves a PUT to that path to other routes.
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods))
  }
}
