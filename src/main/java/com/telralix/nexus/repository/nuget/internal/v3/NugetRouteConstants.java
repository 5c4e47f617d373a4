package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Paths and token patterns of the NuGet V3 routes.
 */
public final class NugetRouteConstants
{
  /**
   * Where this repository serves the package base address (the versions lists, .nupkg and .nuspec files).
   */
  public static final String CONTENT_NXRM_PATH = "/v3/content";

  public static final String SEARCH_ROUTE_TOKEN_PATTERN = "/v3/query";

  /**
   * Where this repository serves each upstream resource it proxies, by resource name.
   */
  public static final Map<String, String> REWRITE_PATH_BY_RESOURCE = ImmutableMap.of(
      "PackageBaseAddress", CONTENT_NXRM_PATH,
      "RegistrationsBaseUrl", "/v3/registration",
      "SearchQueryService", SEARCH_ROUTE_TOKEN_PATTERN,
      "RepositorySignatures", "/v3/repository-signatures");

  private NugetRouteConstants() {
  }

  public static TokenMatcher getVersionsMatcher(final String basePath) {
    return new TokenMatcher(basePath + "/{package_id}/index.json");
  }

  public static TokenMatcher getContentMatcher(final String basePath) {
    return new TokenMatcher(basePath + "/{package_id}/{package_version}/{package_id_plus_package_version}.nupkg");
  }

  public static TokenMatcher getManifestMatcher(final String basePath) {
    return new TokenMatcher(basePath + "/{package_id}/{package_version}/{package_id_2}.nuspec");
  }

  public static TokenMatcher getRegistrationIndexMatcher(final String basePath) {
    return new TokenMatcher(basePath + "/{package_id}/index.json");
  }

  public static TokenMatcher getRegistrationLeafMatcher(final String basePath) {
    return new TokenMatcher(basePath + "/{package_id}/{package_version}.json");
  }
}
