package com.telralix.nexus.repository.nuget.internal.exception;

import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

/**
 * Thrown when a service type is not found in a service index.
 */
public class InvalidServiceIndexException
    extends Exception
{
  /**
   * A fixed UID keeps serialized instances compatible across builds.
   */
  private static final long serialVersionUID = 2873254444731646217L;

  public InvalidServiceIndexException(NugetServiceType serviceType) {
    // The service type must be non-null, because its type string goes into the message.
    super("Service type not found: " + serviceType.getType());
  }
}
