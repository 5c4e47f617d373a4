package com.telralix.nexus.repository.nuget.odata;

/**
 * <pre>
 * =========== Query Parameters ===========
 *
 * OData spec items:<ul>
 *   <li>$filter  - specifies a subset of entries satisfying filter predicate,
 *   <li>$orderby - specifies ordering of entities,
 *   <li>$skip    - specify number of entities to skip from result,
 *   <li>$top     - specify limit to number of results,
 *   <li>$skiptoken - should specify to query next page of collection if results were paged.
 * </ul>
 *
 * We adapted proprietary:<ul>
 *   <li>searchTerm             - term to search for,
 *   <li>targetFramework        - target framework to limit scope,
 *   <li>includePrerelease      - whether to include prerelease items in search.
 * </ul>
 *
 * </pre>
 */
public interface ODataQueryParams
{
  // OData query parameters
  int PAGE_SIZE = 40;
  /**
   * These OData system options keep their leading dollar sign as part of the name.
   */
  String TOP_PARAM = "$top";
  String SKIP_PARAM = "$skip";
  String FILTER_PARAM = "$filter";
  String ORDERBY_PARAM = "$orderby";
  String SKIPTOKEN_PARAM = "$skiptoken";

  // Proprietary query parameters
  String SEARCH_TERM_PARAM = "searchTerm";
  /**
   * Unlike the OData options above, these proprietary names carry no dollar prefix.
   */
  String TARGET_FRAMEWORK_PARAM = "targetFramework";
  String INCLUDE_PRERELEASE_PARAM = "includePrerelease";
}
