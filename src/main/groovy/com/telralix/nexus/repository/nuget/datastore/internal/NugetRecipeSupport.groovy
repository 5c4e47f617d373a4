/*
 * Abstract base for NuGet repository recipes that gathers the facet providers and request handlers
 * its subclasses need when they build a repository's routes. Facets are injected as providers, and
 * handlers as ready instances. Subclasses call addStandardHandlers to start each route's handler
 * chain in a fixed order, and withAllowedMethods to limit a route's matcher to certain HTTP
 * methods.
 */
package com.telralix.nexus.repository.nuget.datastore.internal

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet
import com.telralix.nexus.repository.nuget.internal.NugetSecurityFacet
import com.telralix.nexus.repository.nuget.internal.v2.NugetV2EvaluateDeprecatedRequestHandler

import org.sonatype.nexus.repository.Format
import org.sonatype.nexus.repository.RecipeSupport
import org.sonatype.nexus.repository.Type
import org.sonatype.nexus.repository.content.browse.BrowseFacet
import org.sonatype.nexus.repository.content.search.SearchFacet
import org.sonatype.nexus.repository.routing.RoutingRuleHandler
import org.sonatype.nexus.repository.security.SecurityHandler
import org.sonatype.nexus.repository.view.ConfigurableViewFacet
import org.sonatype.nexus.repository.view.Handler
import org.sonatype.nexus.repository.view.Matcher
import org.sonatype.nexus.repository.view.Route
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler
import org.sonatype.nexus.repository.view.handlers.HandlerContributor
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler
import org.sonatype.nexus.repository.view.handlers.TimingHandler
import org.sonatype.nexus.repository.view.matchers.ActionMatcher
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers

import javax.annotation.Nullable
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider

/**
 * Support for NuGet repository recipes.
 */
abstract class NugetRecipeSupport
    extends RecipeSupport
{
  @Inject
  Provider<NugetSecurityFacet> securityFacet

  @Inject
  Provider<ConfigurableViewFacet> viewFacet

  @Inject
  Provider<NugetContentFacet> contentFacet

  @Inject
  Provider<BrowseFacet> browseFacet

  @Inject
  Provider<SearchFacet> searchFacet

  @Inject
  Provider<NugetContentMaintenanceFacet> componentMaintenance

  @Inject
  ExceptionHandler exceptionHandler

  @Inject
  TimingHandler timingHandler

  @Inject
  RoutingRuleHandler routingHandler

  @Inject
  SecurityHandler securityHandler

  @Inject
  ContentHeadersHandler contentHeadersHandler

  @Inject
  ConditionalRequestHandler conditionalRequestHandler

  @Inject
  HandlerContributor handlerContributor

  @Inject
  LastDownloadedHandler lastDownloadedHandler

  @Inject
  NugetV2EvaluateDeprecatedRequestHandler evaluateDeprecatedRequestHandler

  // Bound by name and marked @Nullable, so injection may leave this null; any route that adds it
  // must check for null first.
  @Inject
  @Named('nexus.analytics.nuget.odataRequestsAnalytics')
  @Nullable
  Handler analyticsOdataRequestsAnalyticsHandler

  NugetRecipeSupport(final Type type, final Format format) {
    super(type, format)
  }

  // Handlers run in the order they are added, so timing wraps everything after it, and security is
  // checked before routing rules. The same builder comes back, so a subclass can chain its own
  // handlers after these three.
  protected Route.Builder addStandardHandlers(final Route.Builder route) {
    return route.handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
  }

  // Both conditions must hold: withAllowedMethods(m, 'GET', 'HEAD') matches a GET request only if
  // m also matches it, and never matches a PUT.
  protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods))
  }
}
