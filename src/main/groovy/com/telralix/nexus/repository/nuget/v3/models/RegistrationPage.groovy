/*
 * Jackson-mapped page of registration leaves between lower and upper bounds; reading ignores
 * unknown JSON properties, and writing omits null fields. Groovy generates equals, hashCode and a
 * named-field toString.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(NON_NULL)
@EqualsAndHashCode
class RegistrationPage {

  @JsonProperty(value = "@id", required = false)
  String id

  @JsonProperty(required = true)
  int count

  @JsonProperty(required = true)
  String lower

  @JsonProperty(required = true)
  String upper

  String parent

  /**
   * Bound to the JSON items array; it starts empty, and NON_EMPTY then leaves it out of the
   * written output.
   */
  @JsonProperty("items")
  @JsonInclude(NON_EMPTY)
  List<PageLeaf> leaves = []
}
