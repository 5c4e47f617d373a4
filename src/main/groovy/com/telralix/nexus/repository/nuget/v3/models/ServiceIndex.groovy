/*
 * Holds a NuGet V3 service index read from JSON and looks up its resources. Jackson fills the
 * version and the required resources list, skipping unknown fields, while @JsonIgnore keeps the
 * lookup methods out of the JSON. Type lookups take the first resource whose type string matches;
 * the id lookups throw InvalidServiceIndexException when none matches.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telralix.nexus.repository.nuget.internal.exception.InvalidServiceIndexException
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil
import com.telralix.nexus.repository.nuget.v3.NugetServiceType

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
class ServiceIndex
    implements Serializable
{
  private static final long serialVersionUID = 1L

  String version

  @JsonProperty(required = true)
  List<ServiceResource> resources = []

  @JsonIgnore
  List<ServiceResource> resourcesByName(String name){
    // Returns every match in list order, or an empty list when nothing matches.
    return resources.findAll { name == it.name }
  }

  @JsonIgnore
  String resourceIdByType(final NugetServiceType serviceType) throws InvalidServiceIndexException
  {
    return resourceByType(serviceType).map({ it.id }).orElseThrow({ new InvalidServiceIndexException(serviceType) })
  }

  @JsonIgnore
  Optional<ServiceResource> resourceByType(final NugetServiceType serviceType)
  {
    // find yields the first match or null, and ofNullable turns that null into an empty Optional.
    return Optional.ofNullable(resources.find({ it.type == serviceType.type }))
  }

  @JsonIgnore
  String resourceIdByTypeTrimSlashes(final NugetServiceType serviceType) throws InvalidServiceIndexException {
    return NugetV3ProxyUtil.trimSlashes(resourceIdByType(serviceType))
  }
}
