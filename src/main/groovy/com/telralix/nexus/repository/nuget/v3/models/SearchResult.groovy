/*
 * Jackson model for one NuGet v3 package search hit. On reading, unknown JSON fields are ignored,
 * and id, version and versions are marked required. On writing, null fields are left out.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.ToString

/**
 * Represents a single result when searching for a package in the NuGet v3 API
 */
@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class SearchResult
{
  /**
   * Package id
   */
  @JsonProperty(required = true)
  String id

  /**
   * Latest version
   */
  @JsonProperty(required = true)
  String version

  /**
   * Description of the package
   */
  String description

  /**
   * Available versions
   */
  @JsonProperty(required = true)
  List<SearchResultVersion> versions

  // A lone JSON string is accepted as a one-item list, so "jdoe" reads as ["jdoe"]; owners and
  // tags do the same.
  @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
  List<String> authors

  String iconUrl

  String licenseUrl

  @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
  List<String> owners

  String projectUrl

  String registration

  String summary

  @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
  List<String> tags

  String title

  // Primitive long, so a missing value reads as 0 and is still written, because NON_NULL skips
  // only nulls.
  long totalDownloads

  // Missing reads as false and is always written, like totalDownloads.
  boolean verified
}
