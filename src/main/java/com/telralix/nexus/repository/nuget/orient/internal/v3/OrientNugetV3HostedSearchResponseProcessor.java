/*
 * Turns Elasticsearch hits for a hosted NuGet repository into a NuGet v3 search response with one
 * result per package id. process walks every asset of every hit and reads its nested "attributes"
 * then "nuget" map. Each asset adds a version entry to its id's result. The result's top-level
 * fields are overwritten whenever an asset's version compares higher than the version stored so
 * far.
 */
package com.telralix.nexus.repository.nuget.orient.internal.v3;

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
  private OrientNugetV3HostedSearchResponseProcessor() {
    // no instances
  }

  public static SearchResponse process(
      final String repositoryUrl,
      final List<SearchHit> hits)
  {
    // LinkedHashMap keeps results in the order their ids first appear; keys are case-sensitive, so
    // "Foo" and "foo" become separate results.
    Map<String, SearchResult> searchResultMap = new LinkedHashMap<>();
    for (SearchHit searchHit : hits) {
      List<Map<String, Object>> assets = (List) searchHit.getSource().get("assets");
      for (Map<String, Object> asset : assets) {
        Map<String, Object> attributes = (Map) asset.get("attributes");
        Map<String, Object> assetNugetAttributes = (Map) attributes.get("nuget");
        String id = (String) assetNugetAttributes.get("id");

        SearchResult searchResult = searchResultMap.computeIfAbsent(id, key -> {
          SearchResult next = new SearchResult();
          next.setVersions(new ArrayList<>());
          return next;
        });
        // The version entry is added before the newest-version check, so every asset contributes
        // one entry; entries stay in hit order and are not sorted.
        populateSearchResultVersion(repositoryUrl, searchResult, assetNugetAttributes);

        String version = (String) assetNugetAttributes.get("version");
        String searchResultVersion = searchResult.getVersion();
        // For assets 1.0.0, 2.0.0 and 1.5.0 in that order, fields come first from 1.0.0 (nothing
        // stored yet), are replaced by 2.0.0, and are kept when 1.5.0 compares lower; an equal
        // version never replaces the first one seen.
        if (searchResultVersion == null || VersionComparator.INSTANCE.compare(version, searchResultVersion) > 0) {
          populateRequiredFields(repositoryUrl, assetNugetAttributes, searchResult);
        }
      }
    }

    List<SearchResult> data = Lists.newArrayList(searchResultMap.values());

    SearchResponse searchResponse = new SearchResponse();
    // Counts distinct package ids, not hits or assets.
    searchResponse.setTotalHits(data.size());
    searchResponse.setData(data);
    return searchResponse;
  }

  private static void populateSearchResultVersion(final String repositoryUrl,
                                                  final SearchResult searchResult,
                                                  final Map<String, Object> assetNugetAttributes)
  {
    String id = (String) assetNugetAttributes.get("id");
    String version = (String) assetNugetAttributes.get("version");

    SearchResultVersion resultVersion = new SearchResultVersion();
    resultVersion.setVersion(version);
    resultVersion.setDownloads(0L);
    // Only the id is lowercased for the leaf id; the version is passed as stored.
    resultVersion.setId(NugetRegistrationsUtils.registrationPageLeafId(repositoryUrl, id.toLowerCase(), version));
    searchResult.getVersions().add(resultVersion);
  }

  private static void populateRequiredFields(final String repositoryUrl,
                                             final Map<String, Object> assetNugetAttributes,
                                             final SearchResult searchResult)
  {
    String id = (String) assetNugetAttributes.get("id");
    String version = (String) assetNugetAttributes.get("version");

    searchResult.setId(id);
    searchResult.setVersion(version);
    searchResult.setDescription((String) assetNugetAttributes.get("description"));

    String authors = (String) assetNugetAttributes.get("authors");

    // An empty or missing value leaves authors untouched, so authors written earlier from a lower
    // version remain; tags below behave the same way.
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
    // Uses the lowercased id, matching the leaf ids built for each version entry.
    String registrationPageParent = NugetRegistrationsUtils.registrationPageParent(repositoryUrl, id.toLowerCase());
    searchResult.setRegistration(registrationPageParent);
    searchResult.setTotalDownloads(0L);
    searchResult.setVerified(false);
  }

}
