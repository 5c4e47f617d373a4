/*
 * Jackson model of one package version's catalog entry: unknown JSON keys are ignored on read,
 * null fields are left out on write, and equality uses only id and version.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * A package version catalog entry
 */
@ToString(includeNames = true, includePackage = false)
@EqualsAndHashCode(includes = ['id', 'version'])
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class PageLeafCatalogEntry
{
  // Bound to the JSON key '@id' rather than the field name.
  @JsonProperty(value = '@id', required = true)
  String resourceId

  // Accepts a bare string as a one-item list and writes a one-item list back as a bare string.
  @JsonFormat(with = [ JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                       JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED ])
  List<String> authors

  List<DependencyGroup> dependencyGroups

  Map<String, Object> deprecation

  String description

  String iconUrl

  String id

  String licenseUrl

  String licenseExpression

  // Primitive, so an absent key reads as false and the field is always written.
  boolean listed

  String minClientVersion

  String projectUrl

  String published

  boolean requireLicenseAcceptance

  String summary

  // Same single-string handling as authors.
  @JsonFormat(with = [ JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                       JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED ])
  List<String> tags

  String title

  String version
}
