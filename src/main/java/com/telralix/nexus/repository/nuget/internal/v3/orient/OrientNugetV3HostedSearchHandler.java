/*
 * Serves NuGet V3 search for a hosted repository. The request's query parameters become a search
 * parameter object, and the repository's search facet runs the query. The hits are folded into a
 * SearchResponse, written as JSON and returned with status 200.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SearchParam;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.elasticsearch.search.SearchHit;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

public class OrientNugetV3HostedSearchHandler
    implements Handler
{
  /**
   * Field-injected, so the handler must be created by the injector before handle can serialize a
   * response.
   */
  @Inject
  private ObjectMapper objectMapper;

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    NugetV3SearchParam searchParam = NugetV3SearchParam.build(context.getRequest().getParameters());
    OrientNugetV3SearchFacet searchFacet = context.getRepository().facet(OrientNugetV3SearchFacet.class);

    List<SearchHit> hits = searchFacet.search(searchParam);
    // The repository URL is passed along so the registration links in the results point back at
    // this repository.
    SearchResponse searchResponse = OrientNugetV3HostedSearchResponseProcessor.process(
        context.getRepository().getUrl(), hits);

    String json = objectMapper.writeValueAsString(searchResponse);
    return new Response.Builder()
        .status(Status.success(HttpStatus.OK))
        .payload(new StringPayload(json, "application/json"))
        .build();
  }
}
