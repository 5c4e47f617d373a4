/*
 * Passes a V3 search on to the upstream search resource that matches the request. The request's
 * parameters are re-encoded as the query, and the upstream JSON is read as a tree. Each result's
 * "@id" and "registration" URLs, and each of its versions' "@id", are rewritten through
 * NugetV3ProxyUtil.buildProxyUrl against the service index an earlier handler put on the request.
 * The rewritten tree is answered as is.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Asks the upstream's search resource that the request came to, with the request's query, and answers its
 * results with their registration and version URLs at this repository. Results are not stored.
 */
@Named
@Singleton
public class NugetProxySearchHandler
    extends ComponentSupport
    implements Handler
{
  private final NugetFeedFetcher fetcher;

  private final ObjectMapper mapper;

  @Inject
  public NugetProxySearchHandler(final NugetFeedFetcher fetcher, final ObjectMapper mapper) {
    this.fetcher = fetcher;
    this.mapper = mapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // The parameters are turned back into one encoded query string so they can go on the upstream
    // URL unchanged.
    String queryString = ODataUtils.queryString(ODataUtils.asMap(context.getRequest().getParameters()));
    Optional<URI> remote = NugetV3ProxyUtil.buildRemoteUriOptional(context);
    String results = remote.isPresent()
        ? fetcher.fetchText(URI.create(remote.get() + (queryString.isEmpty() ? "" : "?" + queryString))) : null;
    // Null covers both a missing remote resource and a fetch that returned nothing; either answers
    // 404.
    if (results == null) {
      return HttpResponses.notFound();
    }
    // require throws unless a handler before this one, such as NugetServicesHandler, put the
    // ServiceIndex on the request.
    ServiceIndex serviceIndex = context.getAttributes().require(ServiceIndex.class);
    JsonNode response = mapper.readTree(results);
    // path() gives a missing node when "data" is absent, so the loop does nothing and the body
    // goes back unchanged.
    for (JsonNode result : response.path("data")) {
      // Each result and version is cast to ObjectNode; a non-object entry throws
      // ClassCastException.
      rewrite((ObjectNode) result, "@id", serviceIndex);
      rewrite((ObjectNode) result, "registration", serviceIndex);
      for (JsonNode version : result.path("versions")) {
        rewrite((ObjectNode) version, "@id", serviceIndex);
      }
    }
    return HttpResponses.ok(new StringPayload(mapper.writeValueAsString(response), ContentTypes.APPLICATION_JSON));
  }

  private static void rewrite(final ObjectNode node, final String field, final ServiceIndex serviceIndex) {
    // Absent or JSON-null fields are left as they are; only present values are replaced.
    if (node.hasNonNull(field)) {
      node.put(field, NugetV3ProxyUtil.buildProxyUrl(node.get(field).asText(), serviceIndex));
    }
  }
}
