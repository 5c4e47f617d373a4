/*
 * Serves single NuGet package versions. doHandle reads the package id and version from the request
 * context, sends GET to a download and DELETE to a removal, and answers any other method with 405.
 * Both actions go through the repository's NugetGalleryFacet, and a missing package gives an XML
 * 404.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet;

import java.io.IOException;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

public class NugetItemHandler extends AbstractNugetHandler {
  @Override
  protected Response doHandle(final Context context) throws Exception {
    Request request = context.getRequest();
    String action = request.getAction();
    // Coordinates are resolved before the method is checked, so a request with a rejected method
    // still goes through this lookup.
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    switch (action) {
      case "GET":
        return getItem(coords.getId(), coords.getVersion(), context);
      case "DELETE":
        return deleteItem(coords.getId(), coords.getVersion(), context);
      default:
        return HttpResponses.methodNotAllowed(action, "GET", "DELETE");
    }
  }

  @VisibleForTesting
  Response getItem(final String id, final String version, final Context context) throws IOException {
    NugetGalleryFacet facet = context.getRepository().facet(NugetGalleryFacet.class);
    Payload payload = facet.get(id, version);
    // A null payload from the facet means no package with this id and version is stored.
    if (payload == null) {
      return xmlErrorMessage(HttpStatus.NOT_FOUND, String.format("No such package: id=%s, version=%s", id, version));
    }
    return NugetHandlerUtils.buildPackageResponse(context, payload);
  }

  @VisibleForTesting
  Response deleteItem(final String id, final String version, final Context context) throws IOException {
    NugetGalleryFacet facet = context.getRepository().facet(NugetGalleryFacet.class);
    // delete returns false when nothing matched, and that becomes a 404 instead of a 204.
    if (!facet.delete(id, version)) {
      return xmlErrorMessage(HttpStatus.NOT_FOUND, String.format("No such package: id=%s, version=%s", id, version));
    }
    return HttpResponses.noContent();
  }
}
