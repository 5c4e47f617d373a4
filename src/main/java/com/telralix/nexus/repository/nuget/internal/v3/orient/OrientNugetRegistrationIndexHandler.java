/*
 * Serves the registration index of one package as JSON. handle takes the package id from the
 * metadata path through NugetMetadataMatcher and asks OrientNugetRegistrationsFacet for the index.
 * It then serializes the index with the field-injected ObjectMapper.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientNugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

@Named
public class OrientNugetRegistrationIndexHandler
    implements Handler
{
  @Inject
  private ObjectMapper objectMapper;

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    OrientNugetRegistrationsFacet orientNugetRegistrationsFacet = context.getRepository()
        .facet(OrientNugetRegistrationsFacet.class);

    // The repository that supplied the facet is also passed as the facet call's second argument.
    RegistrationIndex result = orientNugetRegistrationsFacet
        .getRegistrationIndex(NugetMetadataMatcher.getMetadataPackageId(context), context.getRepository());

    // A null index gives a 404 without a message. Any non-null index is returned with 200,
    // whatever it contains.
    if (result != null) {
      return new Response.Builder()
          .status(Status.success(HttpStatus.OK))
          .payload(new StringPayload(objectMapper.writeValueAsString(result), "application/json"))
          .build();
    }
    return new Response.Builder()
        .status(Status.failure(HttpStatus.NOT_FOUND))
        .build();
  }
}
