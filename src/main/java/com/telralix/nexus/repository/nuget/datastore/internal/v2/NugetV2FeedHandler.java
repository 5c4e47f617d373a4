/*
 * Routes NuGet OData v2 requests to NugetV2GalleryFacet, choosing the operation by which path
 * pattern the router matched, as recorded in TokenMatcher.State. Query parameters are turned into
 * a map with ODataUtils.asMap before each facet call. Package entries and feeds are returned as
 * XML through xmlPayload, counts as plain text, and version and id lists as JSON.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher.State;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler designed to dispatch odata2 requests to the NugetV2GalleryFacet
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2FeedHandler
    extends AbstractNugetHandler
{

  /**
   * operation takes any characters except '/', '(' and ')', and parens matches either a literal
   * "()" or nothing. For example, "/Search()" and "/Search" both give operation "Search".
   */
  public static final String FEED_PATTERN = "/{operation:[^/()]+}{parens:\\Q()\\E|}";

  /**
   * Same as FEED_PATTERN but with a "/$count" suffix.
   */
  public static final String FEED_COUNT_PATTERN = "/{operation:[^/()]+}{parens:\\Q()\\E|}/$count";

  /**
   * id and version are taken from the quoted values inside the parentheses.
   */
  public static final String PACKAGE_ENTRY_PATTERN = "/Packages(Id='{id}',Version='{version}')";

  public static final String PACKAGE_VERSIONS_PATTERN = "/package-versions/{id}";

  @Override
  protected Response doHandle(final Context context) throws Exception {
    // require fails if the router set no State. The switch compares pattern strings, so a route
    // must be registered with exactly one of these constants.
    TokenMatcher.State state = context.getAttributes().require(State.class);
    switch (state.pattern()) {
      case PACKAGE_ENTRY_PATTERN:
        return packageEntry(context);
      case FEED_PATTERN:
        return feed(context);
      case FEED_COUNT_PATTERN:
        return feedCount(context);
      case PACKAGE_VERSIONS_PATTERN:
        return packageVersions(context);
      default:
        // Any other matched pattern is treated as a routing error, not a client error.
        throw new IllegalStateException("Unexpected path pattern passed to " +
            getClass().getSimpleName());
    }
  }

  /**
   * Produces a response for a package entry lookup (/Packages(Id='jQuery',Version='2.0.0.0'))
   */
  private Response packageEntry(final Context context) {
    Map<String, String> tokens = context.getAttributes().require(State.class).getTokens();

    String id = tokens.get("id");
    String version = tokens.get("version");

    String repositoryBaseURL = getRepositoryBase(context);

    String entry = context.getRepository().facet(NugetV2GalleryFacet.class)
        .entry(repositoryBaseURL, id, version)
        .orElse(null);

    // An empty Optional from the facet becomes 404.
    if (entry == null) {
      return HttpResponses.notFound();
    }

    return xmlPayload(HttpStatus.OK, entry);
  }

  /**
   * Produces a OData 2 feed from given operation (/Packages, /Search, /FindPackagesById(), /GetUpdates(), etc..)
   */
  private Response feed(final Context context) {
    Map<String, String> tokens = context.getAttributes().require(State.class).getTokens();

    Parameters queryParameters = context.getRequest().getParameters();

    String repositoryBaseURL = getRepositoryBase(context);

    Map<String, String> queryParametersMap = ODataUtils.asMap(queryParameters);

    String operation = tokens.get("operation");

    // "/package-ids" also matches FEED_PATTERN, since the name has no slash or parentheses. It is
    // caught here and answered as a JSON id list instead of a gallery feed.
    if (operation.equals("package-ids")) {
      return packageIds(context);
    }

    // A feed never produces 404 here; whatever string the facet returns is sent with status 200.
    String feed = context.getRepository().facet(NugetV2GalleryFacet.class)
        .feed(repositoryBaseURL, operation, queryParametersMap);

    return xmlPayload(HttpStatus.OK, feed);
  }

  private Response packageVersions(final Context context) {
    Map<String, String> tokens = context.getAttributes().require(State.class).getTokens();

    Parameters queryParameters = context.getRequest().getParameters();

    Map<String, String> queryParametersMap = ODataUtils.asMap(queryParameters);

    String id = tokens.get("id");
    String versions = context.getRepository().facet(NugetV2GalleryFacet.class)
        .packageVersions(id, queryParametersMap);

    // The facet's string is sent as the JSON body without further processing.
    return HttpResponses.ok(new StringPayload(versions, ContentTypes.APPLICATION_JSON));
  }

  /**
   * Produces a text/plain that contains the count of the given operation (odata2 /$count) filtered by the given query
   * parameters
   */
  private Response feedCount(final Context context) {
    // The operation is taken from the raw path rather than from the tokens. For example,
    // "/Search()/$count" gives "Search()/$count", which is passed on as it stands.
    String operation = context.getRequest().getPath().substring(1);

    Parameters queryParameters = context.getRequest().getParameters();
    Map<String, String> queryParametersMap = ODataUtils.asMap(queryParameters);

    int count =
        context.getRepository().facet(NugetV2GalleryFacet.class).count(operation, queryParametersMap);

    return HttpResponses.ok(new StringPayload(Integer.toString(count), ContentTypes.TEXT_PLAIN));
  }

  private Response packageIds(final Context context) {
    Parameters queryParameters = context.getRequest().getParameters();
    Map<String, String> queryParametersMap = ODataUtils.asMap(queryParameters);

    List<String> packageIds =
        context.getRepository().facet(NugetV2GalleryFacet.class).packageIds(queryParametersMap);

    // ODataUtils.asJson serializes the facet's id list into the JSON body.
    return HttpResponses.ok(new StringPayload(ODataUtils.asJson(packageIds), ContentTypes.APPLICATION_JSON));
  }
}
