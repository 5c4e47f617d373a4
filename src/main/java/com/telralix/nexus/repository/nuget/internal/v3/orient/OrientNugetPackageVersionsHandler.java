/*
 * Answers a NuGet v3 request for the list of versions of one package. handle reads the package_id
 * route token and asks OrientNugetV3HostedFacet for its AvailableVersions. It serializes that
 * object to JSON with the injected ObjectMapper, and a null result or an empty version list gives
 * 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

public class OrientNugetPackageVersionsHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientNugetPackageVersionsHandler(final ObjectMapper objectMapper) {
    // Fails when the handler is built rather than on the first request if no mapper is supplied.
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
    String packageId = state.getTokens().get("package_id");

    OrientNugetV3HostedFacet hostedFacet = context.getRepository().facet(OrientNugetV3HostedFacet.class);
    AvailableVersions packageVersions = hostedFacet.getPackageVersions(packageId);

    // The null check comes first, so getVersions is called only on an object that exists.
    if (packageVersions == null || packageVersions.getVersions().isEmpty()) {
      return new Response.Builder()
          .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
          .build();
    }

    else {

      Response.Builder responseBuilder = new Response.Builder()
          .status(new Status(true, HttpStatus.OK));

      responseBuilder.payload(toPayload(packageVersions));
      return responseBuilder.build();
    }
  }

  private Payload toPayload(final AvailableVersions packageVersions) throws IOException
  {
    // The JSON shape follows the Jackson mapping of AvailableVersions. Serialization errors
    // propagate out of handle as IOException.
    return new StringPayload(objectMapper.writeValueAsString(packageVersions), "application/json");
  }
}
