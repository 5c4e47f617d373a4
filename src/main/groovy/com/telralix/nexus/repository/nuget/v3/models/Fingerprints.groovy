/*
 * Holds one fingerprint string, which Jackson binds to a JSON key written as a dotted identifier
 * instead of the field name.
 */
package com.telralix.nexus.repository.nuget.v3.models

import com.fasterxml.jackson.annotation.JsonProperty

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@EqualsAndHashCode
class Fingerprints {
    @JsonProperty("2.16.840.1.101.3.4.2.1")
    String value
}
