package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;
import java.util.Optional;

import javax.inject.Named;

import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.view.Context;

/**
 * A registration leaf through the group: the first member's that has it, its URLs at the group.
 */
@Named
@Facet.Exposed
public class NugetV3GroupRegistrationLeafFacet
    extends FacetSupport
{
  public Optional<String> get(final Context context) throws Exception {
    List<String> bodies = NugetGroupHandler.memberBodies(context, context.getRequest());
    return bodies.stream().findFirst();
  }
}
