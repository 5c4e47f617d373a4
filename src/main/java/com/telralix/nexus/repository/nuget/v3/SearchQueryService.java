/*
 * Three search resource types, one per protocol version a client may look for, all answered at
 * /v3/query.
 */
package com.telralix.nexus.repository.nuget.v3;

/**
 * Service index resource types for search.
 */
public enum SearchQueryService
    implements NugetServiceType
{
  /**
   * The service index gives these ids without a trailing slash, because a client appends its query
   * string directly to the search URL.
   */
  SEARCH_QUERY_SERVICE("SearchQueryService", "/v3/query"),
  SEARCH_QUERY_SERVICE_3_0_0_BETA("SearchQueryService/3.0.0-beta", "/v3/query"),
  SEARCH_QUERY_SERVICE_3_0_0_RC("SearchQueryService/3.0.0-rc", "/v3/query");

  private final String type;

  private final String path;

  SearchQueryService(final String type, final String path) {
    this.type = type;
    this.path = path;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getPath() {
    return path;
  }
}
