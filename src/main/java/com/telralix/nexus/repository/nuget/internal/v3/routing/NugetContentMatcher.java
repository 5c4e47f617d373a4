/*
 * Builds the token matchers for version lists, package downloads and manifests under the package
 * base address path. It also reads the package id and version tokens that a match leaves in the
 * request's attributes.
 */
package com.telralix.nexus.repository.nuget.internal.v3.routing;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.CONTENT_NXRM_PATH;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getContentMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getManifestMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getVersionsMatcher;

/**
 * Matchers of the V3 package base address, and the package id and version their tokens hold.
 */
public final class NugetContentMatcher
{
  private NugetContentMatcher() {
  }

  public static Matcher versionsMatcher() {
    return getVersionsMatcher(CONTENT_NXRM_PATH);
  }

  public static Matcher packageMatcher() {
    return getContentMatcher(CONTENT_NXRM_PATH);
  }

  public static Matcher manifestMatcher() {
    return getManifestMatcher(CONTENT_NXRM_PATH);
  }

  /**
   * Only valid after a token matcher has matched this request, since it reads TokenMatcher.State
   * from the attributes. A token the matched pattern lacks gives null.
   */
  public static String getContentPackageId(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class).getTokens().get("package_id");
  }

  public static String getContentVersion(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class).getTokens().get("package_version");
  }
}
