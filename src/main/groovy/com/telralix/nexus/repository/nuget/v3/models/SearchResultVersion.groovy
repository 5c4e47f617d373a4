package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * Represents a single version of a search result when searching for a package in the NuGet v3 API
 */
@ToString(includeNames = true, includePackage = false)
@EqualsAndHashCode(includes = "version")
@JsonIgnoreProperties(ignoreUnknown = true)
class SearchResultVersion
{
  /**
   * Value of the "@id" field
   */
  @JsonProperty(value = "@id", required = true)
  String id

  /**
   * Version number
   */
  @JsonProperty(required = true)
  String version

  /**
   * Number of downloads for this version
   */
  @JsonProperty(required = true)
  long downloads
}
