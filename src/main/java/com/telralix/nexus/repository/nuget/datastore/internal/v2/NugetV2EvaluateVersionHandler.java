/*
 * Sits in the handler chain and answers 404 when the repository's NugetProxyDispatcherFacet
 * reports NuGet V3. For any other version it passes the request to the next handler unchanged.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.datastore.internal.NugetProxyDispatcherFacet;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Returns 404 for v3 proxies
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2EvaluateVersionHandler
    extends AbstractNugetHandler
{

  @Override
  protected Response doHandle(final Context context) throws Exception {
    NugetVersion repositoryVersion =
        context.getRepository().facet(NugetProxyDispatcherFacet.class).getNugetVersion();
    // Enum identity is compared, so only exactly V3 is blocked.
    if (repositoryVersion == NugetVersion.V3) {
      return HttpResponses.notFound();
    }
    return context.proceed();
  }
}
