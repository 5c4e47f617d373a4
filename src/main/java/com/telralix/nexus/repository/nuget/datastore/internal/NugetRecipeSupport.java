/*
 * Abstract base for NuGet repository recipes that holds the facets and view handlers a recipe
 * needs to assemble a repository and its routes. Spring fills every field through the setters
 * below after construction, and each setter except the analytics one rejects null. Facets are held
 * as Providers, so a subclass calls get() each time it needs an instance to attach. Subclasses
 * build routes with addStandardHandlers, which puts the shared front handlers on a route, and with
 * withAllowedMethods, which narrows a path matcher to chosen request actions.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetSecurityFacet;
import com.telralix.nexus.repository.nuget.internal.v2.NugetV2EvaluateDeprecatedRequestHandler;

import jakarta.inject.Provider;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class provides basic support for nuget recipes and thus it can be used as a parent class for all of them.
 */
public abstract class NugetRecipeSupport
    extends RecipeSupport
{
  /**
   * Provider rather than instance, so each get() yields the facet handed to a repository being
   * configured; the other Provider fields below follow the same pattern.
   */
  protected Provider<NugetSecurityFacet> securityFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  protected Provider<NugetContentFacet> contentFacet;

  protected Provider<BrowseFacet> browseFacet;

  protected Provider<SearchFacet> searchFacet;

  protected Provider<NugetContentMaintenanceFacet> componentMaintenance;

  protected ExceptionHandler exceptionHandler;

  protected TimingHandler timingHandler;

  protected RoutingRuleHandler routingHandler;

  protected SecurityHandler securityHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected HandlerContributor handlerContributor;

  protected LastDownloadedHandler lastDownloadedHandler;

  protected NugetV2EvaluateDeprecatedRequestHandler evaluateDeprecatedRequestHandler;

  /**
   * Optional analytics handler; it remains null when no bean with the qualifier below exists, so a
   * subclass must test it before adding it to a route.
   */
  protected Handler analyticsOdataRequestsAnalyticsHandler;

  /**
   * Subclasses pass their repository type and format, which RecipeSupport keeps to match the
   * recipe to repository configurations.
   */
  protected NugetRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  /**
   * checkNotNull makes a missing dependency fail at injection time with a NullPointerException
   * instead of later while a route is built; the setters below do the same.
   */
  @Autowired
  public void setSecurityFacet(final Provider<NugetSecurityFacet> securityFacet) {
    this.securityFacet = checkNotNull(securityFacet);
  }

  @Autowired
  public void setViewFacet(final Provider<ConfigurableViewFacet> viewFacet) {
    this.viewFacet = checkNotNull(viewFacet);
  }

  @Autowired
  public void setContentFacet(final Provider<NugetContentFacet> contentFacet) {
    this.contentFacet = checkNotNull(contentFacet);
  }

  @Autowired
  public void setBrowseFacet(final Provider<BrowseFacet> browseFacet) {
    this.browseFacet = checkNotNull(browseFacet);
  }

  @Autowired
  public void setSearchFacet(final Provider<SearchFacet> searchFacet) {
    this.searchFacet = checkNotNull(searchFacet);
  }

  @Autowired
  public void setComponentMaintenance(final Provider<NugetContentMaintenanceFacet> componentMaintenance) {
    this.componentMaintenance = checkNotNull(componentMaintenance);
  }

  @Autowired
  public void setExceptionHandler(final ExceptionHandler exceptionHandler) {
    this.exceptionHandler = checkNotNull(exceptionHandler);
  }

  @Autowired
  public void setTimingHandler(final TimingHandler timingHandler) {
    this.timingHandler = checkNotNull(timingHandler);
  }

  @Autowired
  public void setRoutingHandler(final RoutingRuleHandler routingHandler) {
    this.routingHandler = checkNotNull(routingHandler);
  }

  @Autowired
  public void setSecurityHandler(final SecurityHandler securityHandler) {
    this.securityHandler = checkNotNull(securityHandler);
  }

  @Autowired
  public void setContentHeadersHandler(final ContentHeadersHandler contentHeadersHandler) {
    this.contentHeadersHandler = checkNotNull(contentHeadersHandler);
  }

  @Autowired
  public void setConditionalRequestHandler(final ConditionalRequestHandler conditionalRequestHandler) {
    this.conditionalRequestHandler = checkNotNull(conditionalRequestHandler);
  }

  @Autowired
  public void setHandlerContributor(final HandlerContributor handlerContributor) {
    this.handlerContributor = checkNotNull(handlerContributor);
  }

  @Autowired
  public void setLastDownloadedHandler(final LastDownloadedHandler lastDownloadedHandler) {
    this.lastDownloadedHandler = checkNotNull(lastDownloadedHandler);
  }

  @Autowired
  public void setEvaluateDeprecatedRequestHandler(final NugetV2EvaluateDeprecatedRequestHandler evaluateDeprecatedRequestHandler) {
    this.evaluateDeprecatedRequestHandler = checkNotNull(evaluateDeprecatedRequestHandler);
  }

  @Autowired
  public void setAnalyticsOdataRequestsAnalyticsHandler(@Nullable
                                                        @Qualifier("nexus.analytics.nuget.odataRequestsAnalytics")
                                                        final Handler analyticsOdataRequestsAnalyticsHandler)
  {
    this.analyticsOdataRequestsAnalyticsHandler = analyticsOdataRequestsAnalyticsHandler;
  }

  /**
   * Handlers run in the order added: timing first so its measurement covers everything after it,
   * then security so an unauthorized request is refused before routing rules are evaluated;
   * callers append their format-specific handlers to the returned builder.
   */
  protected Route.Builder addStandardHandlers(final Route.Builder route) {
    return route
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler);
  }

  /**
   * Both matchers must match: for example withAllowedMethods(m, "GET", "HEAD") accepts a GET on a
   * path m matches but rejects a PUT on that same path.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
  }
}
