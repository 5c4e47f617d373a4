package com.telralix.nexus.repository.nuget.v2.orient;

import java.util.Map;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet;

import org.sonatype.nexus.repository.Facet;

/**
 * The V2 gallery over the Orient-style storage; the hosted and the group repository each have one.
 */
@Facet.Exposed
public interface OrientNugetGalleryFacet
    extends NugetGalleryFacet
{
  /**
   * The V2 feed XML of an operation (Packages, Search or FindPackagesById) and its OData query.
   */
  String feed(String base, String operation, Map<String, String> query);

  /**
   * How many packages the operation's query finds.
   */
  int count(String operation, Map<String, String> query);

  /**
   * The V2 entry XML of a package, or null when there is no such package.
   */
  @Nullable
  String entry(String base, String id, String version);

  /**
   * The versions of an id as a JSON array; prerelease ones only when includePrerelease is true.
   */
  String packageVersions(String id, Map<String, String> query);
}
