/*
 * Jackson model for a registration leaf, where the catalog entry is carried as a reference string
 * instead of a nested object.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@EqualsAndHashCode
class RegistrationLeaf {
    @JsonProperty(value = '@id', required = true)
    String id
    String catalogEntry
    String packageContent
    String published
    String registration
    /**
     * Because this is a primitive, a leaf whose JSON omits listed reads as false.
     */
    boolean listed
}
