package com.telralix.nexus.repository.nuget.internal.v3.routing;

import java.util.Map;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getRegistrationIndexMatcher;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.getRegistrationLeafMatcher;

/**
 * Matchers of the V3 service index, registrations, catalog entries and repository signatures, and the
 * values their tokens hold.
 */
public final class NugetMetadataMatcher
{
  private static final String REGISTRATION_PATH = "/v3/registration";

  private static final String REPOSITORY_SIGNATURES_PATH = "/v3/repository-signatures";

  private NugetMetadataMatcher() {
  }

  public static Matcher serviceIndexMatcher() {
    return new TokenMatcher("/index.json");
  }

  public static Matcher indexMatcher() {
    return getRegistrationIndexMatcher(REGISTRATION_PATH);
  }

  public static Matcher leafMatcher() {
    return getRegistrationLeafMatcher(REGISTRATION_PATH);
  }

  public static Matcher pageMatcher() {
    return new TokenMatcher(REGISTRATION_PATH + "/{package_id}/page/{lower}/{upper}.json");
  }

  /**
   * Matches /v3/catalog/{id}.{version}.json, the version being the part from the first dot that a digit
   * follows, and keeps the package coordinates in the context.
   */
  public static Matcher pageLeafCatalogMatcher() {
    TokenMatcher matcher = new TokenMatcher("/v3/catalog/{package_id:.+?}.{package_version:\\d.*}.json");
    return context -> {
      if (!matcher.matches(context)) {
        return false;
      }
      Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
      context.getAttributes()
          .set(NugetPackageCoords.class, new NugetPackageCoords(tokens.get("package_id"), tokens.get("package_version")));
      return true;
    };
  }

  public static Matcher repositorySignaturesMatcher() {
    return new TokenMatcher(REPOSITORY_SIGNATURES_PATH + "/{signatures_version}/index.json");
  }

  public static Matcher repositorySignaturesCertificatesMatcher() {
    return new TokenMatcher(REPOSITORY_SIGNATURES_PATH + "/certificates/{fingerprint}.crt");
  }

  public static String getMetadataPackageId(final Context context) {
    return tokens(context).get("package_id");
  }

  /**
   * The request path below the registrations base, such as "foo/index.json" or "foo/1.0.0.json".
   */
  public static String getMetadataPath(final Context context) {
    String path = context.getRequest().getPath();
    return path.startsWith(REGISTRATION_PATH + "/") ? path.substring(REGISTRATION_PATH.length() + 1) : path;
  }

  /**
   * The request path below the repository, such as "v3/repository-signatures/4.7.0/index.json".
   */
  public static String getRepositorySignaturesPath(final Context context) {
    return context.getRequest().getPath().replaceFirst("^/+", "");
  }

  public static String getCertificateFingerprint(final Context context) {
    return tokens(context).get("fingerprint");
  }

  private static Map<String, String> tokens(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class).getTokens();
  }
}
