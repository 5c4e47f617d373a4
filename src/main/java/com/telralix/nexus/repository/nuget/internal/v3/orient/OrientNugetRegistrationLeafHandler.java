package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient.OrientNugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Nexus DB specific {@link Handler} to handle
 * NuGet v3 client GET requests for Registration Leaves.
 *
 * @see OrientNugetRegistrationsFacet#getRegistrationLeaf(NugetPackageCoords)
 */

@Named
@Singleton
public class OrientNugetRegistrationLeafHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientNugetRegistrationLeafHandler(final ObjectMapper objectMapper) {

    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String metadataPath = NugetMetadataMatcher.getMetadataPath(context);
    // Null coordinates mean the path was not of the form "id/version.json".
    NugetPackageCoords coords = getNugetPackageCoords(metadataPath);

    if (coords == null) {
      // The 404 message echoes the path that was received, to show which shape failed to match.
      return new Response.Builder()
          .status(Status.failure(HttpStatus.NOT_FOUND, "Metadata path pattern is not \"id/version.json\" Current metadata path " + metadataPath))
          .build();
    }

    Repository repository = context.getRepository();
    OrientNugetRegistrationsFacet orientNugetRegistrationsFacet = repository.facet(OrientNugetRegistrationsFacet.class);

    Optional<RegistrationLeaf> result = orientNugetRegistrationsFacet.getRegistrationLeaf(coords);

    if (result.isPresent()) {
      return HttpResponses.ok(new StringPayload(objectMapper.writeValueAsString(result.get()), "application/json"));
    }
    // An empty Optional means the facet holds no leaf for these coordinates.
    return HttpResponses.notFound();
  }

  @Nullable
  private NugetPackageCoords getNugetPackageCoords(String metadataPath) {
    // For example, "Foo/1.0.0.json" gives ["Foo", "1.0.0.json"]. String.split drops trailing empty
    // strings, so "Foo/1.0.0.json/" also gives two parts. Any deeper path gives more parts, and a
    // second part without ".json" returns null too.
    String[] split = metadataPath.split("/");
    if (split.length != 2 || !split[1].endsWith(".json")) {
      return null; // path mismatch: id/version.json
    }

    // strip the ".json" suffix from the version segment
    String id = split[0];
    String preVersion = split[1];
    // Drops the ".json" suffix checked above. For example, "1.0.0.json" becomes "1.0.0".
    String version = preVersion.substring(0, preVersion.length() - 5);

    return new NugetPackageCoords(id, version);
  }
}
