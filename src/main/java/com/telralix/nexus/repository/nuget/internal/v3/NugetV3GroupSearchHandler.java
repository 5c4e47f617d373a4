/*
 * Answers a V3 search through the group with 200 and the JSON that NugetV3GroupSearchFacet.search
 * merges from the members. The paging and merging happen in that facet.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Answers a V3 search through the group with the group search facet's merged results.
 */
@Named
@Singleton
public class NugetV3GroupSearchHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Inject
  public NugetV3GroupSearchHandler(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Search failures propagate as exceptions; this handler itself never answers 404.
    return HttpResponses.ok(new StringPayload(objectMapper.writeValueAsString(
        context.getRepository().facet(NugetV3GroupSearchFacet.class).search(context)), ContentTypes.APPLICATION_JSON));
  }
}
