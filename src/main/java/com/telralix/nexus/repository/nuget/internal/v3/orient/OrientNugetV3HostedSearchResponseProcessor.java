/*
 * Turns raw search hits into a NuGet V3 SearchResponse, with one result per package id. Each hit's
 * source carries a list of assets with nuget attributes, and every asset adds a version entry to
 * its package's result. The package-level fields come from whichever asset holds the greatest
 * version. Results keep the order in which ids first appear, and the total counts distinct ids,
 * not hits.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.google.common.collect.Lists;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsUtils;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;
import com.telralix.nexus.repository.nuget.v3.models.SearchResult;
import com.telralix.nexus.repository.nuget.v3.models.SearchResultVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.SearchHit;
import org.sonatype.nexus.common.app.VersionComparator;

public class OrientNugetV3HostedSearchResponseProcessor
{
  /**
   * The private constructor leaves only the static methods in use.
   */
  private OrientNugetV3HostedSearchResponseProcessor() {
  }

  /**
   * Expects each hit's source to hold an assets list whose entries carry attributes.nuget with at
   * least id and version; the casts are unchecked, so any other shape fails at run time.
   */
  @SuppressWarnings("unchecked")
  public static SearchResponse process(final String repositoryUrl, final List<SearchHit> hits) {
    Map<String, SearchResult> searchResultMap = new LinkedHashMap<>();
    for (SearchHit searchHit : hits) {
      List<Map<String, Object>> assets = (List<Map<String, Object>>) searchHit.getSource().get("assets");
      for (Map<String, Object> asset : assets) {
        Map<String, Object> attributes = (Map<String, Object>) asset.get("attributes");
        Map<String, Object> assetNugetAttributes = (Map<String, Object>) attributes.get("nuget");
        String id = (String) assetNugetAttributes.get("id");

        // The first asset seen for an id creates an empty result with a version list; its id and
        // version stay null until populateRequiredFields runs a few lines below.
        SearchResult searchResult = searchResultMap.computeIfAbsent(id, key -> {
          SearchResult next = new SearchResult();
          next.setVersions(new ArrayList<>());
          return next;
        });
        populateSearchResultVersion(repositoryUrl, searchResult, assetNugetAttributes);

        // Get the greatest version (not necessarily the first one)
        String version = (String) assetNugetAttributes.get("version");
        String searchResultVersion = searchResult.getVersion();

        // Example: assets 2.0.0, 1.0.0 and 3.0.0 for one id give three version entries in that
        // order. The top-level fields are set from 2.0.0, because the version is still null, then
        // skipped for 1.0.0 and replaced by 3.0.0.
        if (searchResultVersion == null || VersionComparator.INSTANCE.compare(version, searchResultVersion) > 0) {
          populateRequiredFields(repositoryUrl, assetNugetAttributes, searchResult);
        }
      }
    }
    List<SearchResult> data = Lists.newArrayList(searchResultMap.values());

    SearchResponse searchResponse = new SearchResponse();
    // Counts distinct package ids, so five hits for one package give a total of 1.
    searchResponse.setTotalHits(data.size());
    searchResponse.setData(data);
    return searchResponse;
  }

  /**
   * Downloads are fixed at 0, and the id is the registration leaf URL built from the lower-cased
   * package id, so the link is lower case even when the stored id is not.
   */
  private static void populateSearchResultVersion(
      final String repositoryUrl,
      final SearchResult searchResult,
      final Map<String, Object> assetNugetAttributes)
  {
    String id = (String) assetNugetAttributes.get("id");
    String version = (String) assetNugetAttributes.get("version");
    SearchResultVersion resultVersion = new SearchResultVersion();
    resultVersion.setVersion(version);
    resultVersion.setDownloads(0L);
    resultVersion.setId(NugetRegistrationsUtils.registrationPageLeafId(repositoryUrl, id.toLowerCase(), version));
    searchResult.getVersions().add(resultVersion);
  }

  /**
   * Overwrites the package-level fields with this asset's values. Authors become a one-element
   * list and tags are parsed only when they are non-empty, so an empty value leaves the authors or
   * tags from an earlier asset in place.
   */
  private static void populateRequiredFields(
      final String repositoryUrl, final Map<String, Object> assetNugetAttributes, final SearchResult searchResult)
  {
    String id = (String) assetNugetAttributes.get("id");
    String version = (String) assetNugetAttributes.get("version");

    searchResult.setId(id);
    searchResult.setVersion(version);
    searchResult.setDescription((String) assetNugetAttributes.get("description"));
    String authors = (String) assetNugetAttributes.get("authors");
    if (StringUtils.isNotEmpty(authors)) {
      searchResult.setAuthors(Collections.singletonList(authors));
    }
    searchResult.setIconUrl((String) assetNugetAttributes.get("icon_url"));
    searchResult.setLicenseUrl((String) assetNugetAttributes.get("license_url"));
    searchResult.setProjectUrl((String) assetNugetAttributes.get("project_url"));
    searchResult.setSummary((String) assetNugetAttributes.get("summary"));
    String tags = (String) assetNugetAttributes.get("tags");
    if (StringUtils.isNotEmpty(tags)) {
      searchResult.setTags(NugetRegistrationsUtils.parseTags(tags));
    }
    searchResult.setTitle((String) assetNugetAttributes.get("title"));

    // Uses the lower-cased package id with the repository URL, while the result id set above keeps
    // the stored case.
    String registrationPageParent = NugetRegistrationsUtils.registrationPageParent(repositoryUrl, id.toLowerCase());
    searchResult.setRegistration(registrationPageParent);

    // and these are static
    searchResult.setTotalDownloads(0L);
    searchResult.setVerified(false);
  }
}
