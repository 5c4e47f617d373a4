/*
 * Serves one page leaf catalog entry as JSON. The package coordinates must already be stored in
 * the request attributes before this handler runs. handle passes them and the repository to
 * OrientNugetRegistrationsFacet, then writes the returned entry with ObjectMapper, or answers 404
 * when the Optional is empty.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientNugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.v3.models.PageLeafCatalogEntry;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Nexus OrientDB specific {@link Handler} to handle
 * NuGet v3 client GET requests for Page Leaf Catalog Entries.
 *
 * @see OrientNugetRegistrationsFacet#getPageLeafCatalogEntry
 */
public class OrientNugetPageLeafCatalogEntryHandler
    implements Handler
{
  /**
   * This field is injected rather than set by a constructor, so it stays null if the class is
   * created with new outside the injector.
   */
  @Inject
  private ObjectMapper objectMapper;

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // require fails when no NugetPackageCoords attribute was set, so an earlier step in the
    // request chain must add it.
    NugetPackageCoords coords = context.getAttributes().require(NugetPackageCoords.class);

    Repository repository = context.getRepository();
    OrientNugetRegistrationsFacet facet = repository.facet(OrientNugetRegistrationsFacet.class);

    Optional<PageLeafCatalogEntry> result = facet.getPageLeafCatalogEntry(coords, repository);

    if (result.isPresent()) {
      PageLeafCatalogEntry response = result.get();
      return new Response.Builder()
          .status(Status.success(HttpStatus.OK))
          .payload(new StringPayload(objectMapper.writeValueAsString(response), "application/json"))
          .build();
    }
    // This 404 carries no message, unlike the 404 responses from the handlers that use the hosted
    // facet.
    return new Response.Builder()
        .status(Status.failure(HttpStatus.NOT_FOUND))
        .build();
  }
}
