package com.telralix.nexus.repository.nuget.internal;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;

import com.telralix.nexus.repository.nuget.NugetVersion;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;

/**
 * Which of a group's members serve a NuGet protocol version: a hosted or group member serves both, a proxy
 * the version it is configured with (nugetProxy.nugetVersion, V3 when it names none).
 */
@Named
@Facet.Exposed
public class NugetGroupVersionCheckFacetImpl
    extends FacetSupport
{
  public List<Repository> members(final NugetVersion version) {
    return facet(GroupFacet.class).leafMembers().stream()
        .filter(member -> serves(member, version))
        .collect(Collectors.toList());
  }

  static boolean serves(final Repository member, final NugetVersion version) {
    if (!"proxy".equals(member.getType().getValue())) {
      return true;
    }
    Object configured = member.getConfiguration().attributes("nugetProxy").get("nugetVersion");
    return version.name().equals(configured == null ? NugetVersion.V3.name() : configured.toString());
  }
}
