package com.telralix.nexus.repository.nuget;

/**
 * The NuGet protocol version a proxy repository speaks to its upstream.
 */
public enum NugetVersion
{
  V2,
  V3
}
