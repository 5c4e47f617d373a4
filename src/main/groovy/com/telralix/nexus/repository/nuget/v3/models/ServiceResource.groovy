/*
 * Holds one JSON service resource entry for Jackson, mapping '@id', '@type' and '@nxrmRemote' to
 * fields, ignoring unknown keys and omitting null fields when written.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder(excludes = 'name')
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode
class ServiceResource
    implements Serializable
{
  private static final long serialVersionUID = 1L

  @JsonProperty(value = '@id', required = true)
  String id

  @JsonProperty(value = '@type', required = true)
  String type

  String comment

  @JsonProperty(value = '@nxrmRemote', required = false)
  String remoteUrl

  /**
   * The type with its last '/'-separated segment removed, or the whole type if it has no '/'.
   */
  @JsonIgnore
  String getName() {
    // For example, 'SearchQueryService/3.0.0' yields 'SearchQueryService', and 'a/b/c' yields
    // 'a/b'.
    return type.indexOf('/') > -1 ? type.substring(0, type.lastIndexOf('/')) : type
  }
}
