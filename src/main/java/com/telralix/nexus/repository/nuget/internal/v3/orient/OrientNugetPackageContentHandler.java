/*
 * Serves the stored package file for a NuGet v3 download route that carries a package id, a
 * version and a combined id-plus-version token. handle first checks that the combined token equals
 * the id and the version joined by a dot. It then asks the repository's OrientNugetV3HostedFacet
 * for the asset content and returns it with 200, or returns 404 when the facet gives null.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import java.util.Map;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

public class OrientNugetPackageContentHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // The route's TokenMatcher captured these tokens, so the route pattern must supply each name
    // read here and in validateTokens.
    Map<String, String> tokens = context.getAttributes().get(TokenMatcher.State.class).getTokens();

    try {
      // A token mismatch gets the same 404 and message as a missing blob, so callers see one
      // outcome for both cases.
      validateTokens(tokens, context.getRequest().getPath());
    }
    catch (IllegalArgumentException e) {
      return new Response.Builder()
          .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
          .build();
    }

    String packageId = tokens.get("package_id");
    String version = tokens.get("package_version");

    OrientNugetV3HostedFacet hostedFacet = context.getRepository().facet(OrientNugetV3HostedFacet.class);
    Content content = hostedFacet.getAssetContent(packageId, version);

    if (content == null) {
      return new Response.Builder()
          .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
          .build();
    }
    else {
      return new Response.Builder()
          .status(new Status(true, HttpStatus.OK))
          .payload(content)
          .build();
    }
  }

  private void validateTokens(Map<String, String> tokens, String path) {
    String packageId = tokens.get("package_id");
    String packageIdPlusPackageVersion = tokens.get("package_id_plus_package_version");
    String package_version = tokens.get("package_version");

    // For example, id "Foo" and version "1.0.0" require the combined token "Foo.1.0.0";
    // "Foo.2.0.0" fails and is logged with the request path.
    if(!packageIdPlusPackageVersion.equals( String.format("%s.%s", packageId, package_version))) {
      log.error("Requested package version or package id do not match: {}", path);
      throw new IllegalArgumentException();
    }
  }
}
