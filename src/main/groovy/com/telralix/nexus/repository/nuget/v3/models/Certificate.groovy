/*
 * One signing certificate of a repository signatures index, with its fingerprints and the URL its
 * content is served at.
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
class Certificate
{
  Fingerprints fingerprints

  String subject

  String issuer

  String notBefore

  String notAfter

  String contentUrl
}
