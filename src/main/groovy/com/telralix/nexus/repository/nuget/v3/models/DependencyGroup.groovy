/*
 * The dependencies of a catalog entry for one target framework.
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
class DependencyGroup
{
  String targetFramework

  List<Dependency> dependencies

  DependencyGroup() {
  }

  // Written out rather than generated, so that the Java callers see it.
  DependencyGroup(final String targetFramework, final List<Dependency> dependencies) {
    this.targetFramework = targetFramework
    this.dependencies = dependencies
  }
}
