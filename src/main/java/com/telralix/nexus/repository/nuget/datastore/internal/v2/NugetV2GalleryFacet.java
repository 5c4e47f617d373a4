package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;

/**
 * A repository's NuGet packages as the V2 OData gallery answers for them; every link written is under the
 * given base URL.
 */
@Facet.Exposed
public interface NugetV2GalleryFacet
    extends Facet
{
  /**
   * The entry document of one package version; empty when there is no such package.
   */
  Optional<String> entry(String base, String id, String version);

  /**
   * The feed of an operation (Packages, Search, FindPackagesById, ...) with its OData query.
   */
  String feed(String base, String operation, Map<String, String> query);

  /**
   * How many entries the operation's feed holds; the operation ends in "/$count".
   */
  int count(String operation, Map<String, String> query);

  /**
   * The versions of a package id, as a JSON array.
   */
  String packageVersions(String id, Map<String, String> query);

  /**
   * The package ids that begin with the query's partialId.
   */
  List<String> packageIds(Map<String, String> query);
}
