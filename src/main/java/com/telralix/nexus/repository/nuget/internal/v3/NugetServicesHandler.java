package com.telralix.nexus.repository.nuget.internal.v3;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Puts the repository's service index on the request, for the handlers and facets after it that map URLs
 * between this repository and its upstream.
 */
@Named
@Singleton
public class NugetServicesHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    context.getAttributes().set(ServiceIndex.class,
        context.getRepository().facet(NugetV3ServiceIndexFacet.class).getServiceIndex());
    return context.proceed();
  }
}
