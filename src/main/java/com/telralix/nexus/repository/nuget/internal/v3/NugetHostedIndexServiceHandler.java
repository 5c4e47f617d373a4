/*
 * Answers any request routed here with 200 and the repository's V3 service index, serialised to
 * JSON by the injected mapper. The group's index handler reuses this class, so both repository
 * kinds answer the same way.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Answers the hosted repository's V3 service index as JSON.
 */
@Named
@Singleton
public class NugetHostedIndexServiceHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Inject
  public NugetHostedIndexServiceHandler(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // facet() throws when the repository lacks a NugetV3ServiceIndexFacet, so only repositories
    // that have one may route here.
    NugetV3ServiceIndexFacet facet = context.getRepository().facet(NugetV3ServiceIndexFacet.class);
    // The whole index is serialised per request; nothing is cached between calls.
    return HttpResponses.ok(
        new StringPayload(objectMapper.writeValueAsString(facet.getServiceIndex()), ContentTypes.APPLICATION_JSON));
  }
}
