/*
 * Reports the v3 sub-format for proxy repositories whose configuration selects NuGet V3, and null
 * for every other repository.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.NugetVersion;

import javax.inject.Named;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.FormatFacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.types.ProxyType;

@Named
public class NugetProxyFormatFacet
    extends FormatFacetSupport
{
  @Override
  public String getSubFormat() {
    return isNugetV3Proxy() ? "v3" : null;
  }

  private boolean isNugetV3Proxy() {
    // A repository that is not a proxy is never v3 here, whatever its attributes hold.
    if (getRepository().getType() instanceof ProxyType) {
      Configuration configuration = getRepository().getConfiguration();
      NestedAttributesMap proxy = configuration.attributes("nugetProxy");
      String nugetVersionAttribute = proxy.get("nugetVersion", String.class, NugetVersion.V3.toString());
      // The stored attribute must equal the enum constant's name exactly, so a lower-case "v3"
      // does not match.
      return NugetVersion.V3.name().equals(nugetVersionAttribute);
    }
    return false;
  }
}
