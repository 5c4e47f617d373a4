/*
 * Holds the query parameters of a V3 search request. They are read once from the request
 * parameters by build and afterwards only through the getters.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import org.sonatype.nexus.repository.view.Parameters;

/**
 * The query parameters of a V3 search: q, skip, take and prerelease.
 */
public class NugetV3SearchParam
{
  private static final int DEFAULT_TAKE = 20;

  private final String query;

  private final int skip;

  private final int take;

  private final boolean prerelease;

  public NugetV3SearchParam(final String query, final int skip, final int take, final boolean prerelease) {
    this.query = query;
    this.skip = skip;
    this.take = take;
    this.prerelease = prerelease;
  }

  /**
   * A missing q becomes an empty query and a present one is trimmed. prerelease is true only for
   * the text "true" in any case, so an absent or other value gives false.
   */
  public static NugetV3SearchParam build(final Parameters parameters) {
    String query = parameters.get("q");
    return new NugetV3SearchParam(query == null ? "" : query.trim(),
        intParameter(parameters.get("skip"), 0),
        intParameter(parameters.get("take"), DEFAULT_TAKE),
        Boolean.parseBoolean(parameters.get("prerelease")));
  }

  /**
   * Null or empty falls back to the default, so "take=" gives 20. Any other non-integer text makes
   * Integer.parseInt throw NumberFormatException.
   */
  private static int intParameter(final String value, final int defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
  }

  public String getQuery() {
    return query;
  }

  public int getSkip() {
    return skip;
  }

  public int getTake() {
    return take;
  }

  public boolean isPrerelease() {
    return prerelease;
  }
}
