package com.telralix.nexus.repository.nuget.internal;

import java.util.Map;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Helpers shared by the handlers that serve a single package.
 */
public final class NugetHandlerUtils
{
  private NugetHandlerUtils() {
  }

  /**
   * The id and version tokens of the route that matched, e.g. "/{id}/{version}".
   */
  public static NugetPackageCoords getPackageCoordinates(final Context context) {
    Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
    return new NugetPackageCoords(tokens.get("id"), tokens.get("version"));
  }

  public static Response buildPackageResponse(final Context context, final Payload payload) {
    return HttpResponses.ok(payload);
  }
}
