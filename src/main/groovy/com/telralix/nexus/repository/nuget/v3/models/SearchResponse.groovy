/*
 * Holds a search reply's hit total and results; Jackson ignores unknown JSON properties when
 * reading it.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
class SearchResponse
{
  long totalHits

  List<SearchResult> data
}
