package com.telralix.nexus.repository.nuget;

/**
 * A package, or a part of one, that can't be read as a NuGet package.
 */
public class NugetPackageException
    extends Exception
{
  private static final long serialVersionUID = 1L;

  public NugetPackageException(final String message) {
    super(message);
  }

  public NugetPackageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
