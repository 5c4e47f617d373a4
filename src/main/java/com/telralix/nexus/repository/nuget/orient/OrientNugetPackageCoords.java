/*
 * Holds a static converter, not for instances, that builds NugetPackageCoords from a storage
 * Component's name and version and rejects a null component.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;

import org.sonatype.nexus.repository.storage.Component;

public class OrientNugetPackageCoords
{

  private OrientNugetPackageCoords() {
    // empty
  }

  public static NugetPackageCoords fromComponent(final Component component) {
    Preconditions.checkNotNull(component);
    return new NugetPackageCoords(component.name(), component.version());
  }
}
