/*
 * Jackson model for one leaf of a registration page, tying a nested catalog entry to its package
 * content URL. Unknown JSON fields are skipped on input and null fields are left out on output.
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
@EqualsAndHashCode(includes = ["catalogEntry"])
class PageLeaf {
    @JsonProperty(value = '@id', required = true)
    String id

    @JsonProperty(required = true)
    PageLeafCatalogEntry catalogEntry

    @JsonProperty(required = true)
    String packageContent
}
