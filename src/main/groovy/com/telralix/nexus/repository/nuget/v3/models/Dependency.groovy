/*
 * One dependency of a catalog entry: the package id, its version range and its registration index.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode
class Dependency
{
  String id

  String range

  String registration

  Dependency() {
  }

  // Written out rather than generated, so that the Java callers see it.
  Dependency(final String id, final String range, final String registration) {
    this.id = id
    this.range = range
    this.registration = registration
  }
}
