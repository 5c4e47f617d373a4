/*
 * Jackson model for the top level of a registration document, giving a page count and the pages
 * themselves.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
class RegistrationIndex {
    /**
     * Nothing here checks that count matches the size of pages.
     */
    @JsonProperty(required = true)
    int count

    /**
     * The JSON array named 'items' is exposed under the name pages.
     */
    @JsonProperty(value = 'items', required = true)
    List<RegistrationPage> pages
}
