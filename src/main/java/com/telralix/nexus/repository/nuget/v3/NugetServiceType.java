package com.telralix.nexus.repository.nuget.v3;

/**
 * A resource type of a NuGet V3 service index (its @type), with the path this repository serves it at.
 */
public interface NugetServiceType
{
  String getType();

  String getPath();
}
