/*
 * Holds a package's id and version, both required to be non-null by the constructor, and compares
 * them by exact value.
 */
package com.telralix.nexus.repository.nuget;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A package's id and version; its string form "id/version" is the package's path in a repository.
 */
public class NugetPackageCoords
{
  private final String id;

  private final String version;

  public NugetPackageCoords(final String id, final String version) {
    this.id = checkNotNull(id);
    this.version = checkNotNull(version);
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(final Object o) {
    // Compares id and version case-sensitively, so Foo/1.0.0 and foo/1.0.0 are unequal even though
    // the content facet matches them as one package.
    return o instanceof NugetPackageCoords && id.equals(((NugetPackageCoords) o).id)
        && version.equals(((NugetPackageCoords) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, version);
  }

  @Override
  public String toString() {
    return id + "/" + version;
  }
}
