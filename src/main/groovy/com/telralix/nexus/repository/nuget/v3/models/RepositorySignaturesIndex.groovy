/*
 * Holds a repository-wide signed flag and a certificate list that starts empty; Groovy generates
 * equals, hashCode and toString.
 */
package com.telralix.nexus.repository.nuget.v3.models

import java.util.ArrayList

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@ToString(includeNames = true, includePackage = false)
@EqualsAndHashCode
class RepositorySignaturesIndex
{
  boolean allRepositorySigned

  List<Certificate> signingCertificates = new ArrayList<Certificate>()
}
