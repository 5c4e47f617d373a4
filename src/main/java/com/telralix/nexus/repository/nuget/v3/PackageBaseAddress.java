/*
 * The one content resource type, PackageBaseAddress/3.0.0 at /v3/content, which the service index
 * lists with a trailing slash so a client can append package paths.
 */
package com.telralix.nexus.repository.nuget.v3;

/**
 * Service index resource types for package content (versions, .nupkg, .nuspec).
 */
public enum PackageBaseAddress
    implements NugetServiceType
{
  PACKAGE_BASE_ADDRESS("PackageBaseAddress/3.0.0", "/v3/content");

  private final String type;

  private final String path;

  PackageBaseAddress(final String type, final String path) {
    this.type = type;
    this.path = path;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getPath() {
    return path;
  }
}
